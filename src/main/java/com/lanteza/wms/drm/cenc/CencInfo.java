/*
 * Holds common-encryption settings for one stream: algorithm, IV, the current key and key ID,
 * optional parallel key and KID lists for rotation, and a map of named DRM info objects.
 * loadFromKeyFile fills an instance from a per-stream key file and picks static, random or no key
 * rotation. updateKey then moves the current key for each fragment number and passes every change
 * to each registered DRM info. serialize and deserialize turn the instance into a length-prefixed
 * byte layout and back, for sending to edge servers, and getSerializeSize must count exactly the
 * bytes serializeTo writes. All state sits in mutable fields with no locking in this class.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class CencInfo implements IEncryptionInfo
{

	// algorithm ids
	public static final int ALGORITHMID_NONE=0x00;
	public static final int ALGORITHMID_CTR=0x01;
	public static final int ALGORITHMID_CBC=0x02;
	
	/**
	 * One of the ALGORITHMID constants; setAlgorithm keeps algorithmString in step with it.
	 */
	private int algorithm = ALGORITHMID_NONE;
	private String algorithmString = "";
	
	/**
	 * Stored and returned as the caller's own array, with no copy taken here.
	 */
	private byte[] ivBytes = null;
	
	// bytes written in place of the keys when set
	private byte[] repeaterBytes = null;
	
	// the current key, changed any time the keys change
	private String keyString = null;
	/**
	 * Wherever the code sets keyBytes, keyString is set to its base64 form, or to the first entry
	 * of keyStrings when a key list is set.
	 */
	private byte[] keyBytes = null;

	// the current key id
	private String kid = null;
	
	/**
	 * Keyed by DRM name. A HashMap gives no fixed iteration order, and that order decides which
	 * DRM generates keys in random rotation and the order of entries in the serialized form.
	 */
	private Map<String, ICencDRMInfo> drmInfos = new HashMap<String, ICencDRMInfo>();
	
	public static final int KEY_ROTATION_TYPE_NONE = 0;
	// rotate between one or more keys provided internally
	public static final int KEY_ROTATION_TYPE_INTERNAL_STATIC = 1;
	// generate a new random key pair for each key rotation period,
	// only supported by DRM classes that support key generation
	public static final int KEY_ROTATION_TYPE_INTERNAL_RANDOM = 2;
	// key information provided by an external source
	public static final int KEY_ROTATION_TYPE_EXTERNAL = 3;
	
	/**
	 * Chooses the branch updateKey takes. Every type except NONE counts as rotating.
	 */
	private int keyRotationType = KEY_ROTATION_TYPE_NONE;
	
	// used to rotate the keys over time, based on the fragment number
	private List<String> keyStrings = null;
	/**
	 * keyStrings, keyBytesList and kidsList are parallel: index i in each describes the same key.
	 */
	private List<byte[]> keyBytesList = null;
	private List<String> kidsList = null;
	/**
	 * -1 means rotation has not started. setKIDsList sets it to 0, and the static branch of
	 * updateKey runs only once that has happened.
	 */
	private int lastKeyIndex = -1;
	/**
	 * Rotation period in timescale units. updateKey divides it by timeScale to get fragments per
	 * key, and -1 turns updateKey into a no-op.
	 */
	private int keyRotationInterval = -1;
	private boolean flag = false;
	/**
	 * Created lazily on the first generateRandomKID call.
	 */
	private Random random = null;
	
	/**
	 * keyString holds a hex key ID from generateRandomKID, not a base64 key. keyBytes holds the
	 * key a DRM generated for that ID, and stays null when no DRM supports generation.
	 */
	private class KeyPair
	{
		public String keyString = null;
		public byte[] keyBytes = null;
	}
	
	/**
	 * Caches one generated pair per rotation index, so a period revisited later gets the same key.
	 * Entries are never removed.
	 */
	private Map<Integer, KeyPair> keyPairs = new HashMap<Integer, KeyPair>();
	
	private IApplicationInstance appInstance = null;

	public CencInfo()
	{
		super();

	}
	
	/**
	 * Sets the encryption key
	 * 
	 * @param encKeyBytes
	 * 			encryption key
	 */
	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		// A null argument is ignored and the current key stays in place.
		if (encKeyBytes != null)
		{
			// Warns when a KID list is configured but no single KID is, i.e. a single key is being
			// mixed into a list setup.
			if (kidsList != null && kid == null)
			{
				WMSLoggerFactory.getLogger(CencInfo.class).warn(Base64.getChars(64 - 30, ""));
			}
			
			// Re-encodes only when the contents differ. The caller's array is stored directly.
			if (Arrays.equals(encKeyBytes, keyBytes) == false)
			{
				keyBytes = encKeyBytes;
				keyString = Base64.encodeBytes(encKeyBytes);
			}
		}
	}

	/**
	 * Sets the list of encryption keys
	 * 
	 * @param encKeyBytesList
	 * 			encryption keys
	 */
	public void setEncKeyBytesList(List<byte[]> encKeyBytesList)
	{
		if (encKeyBytesList != null)
		{
			// Warns when a single KID was set without a KID list.
			if (kidsList == null && kid != null)
			{
				WMSLoggerFactory.getLogger(CencInfo.class).warn(Base64.getChars(74 + 91, ""));
			}
			
			// List.equals compares byte[] elements by reference, so a new list with identical key
			// contents still counts as a change.
			if (encKeyBytesList.equals(this.keyBytesList) == false)
			{
				this.keyBytesList = encKeyBytesList;
				// The list must have at least one entry, because get(0) throws on an empty list.
				keyBytes = encKeyBytesList.get(0); // reset to first key
				
				// create the list of key strings too
				keyStrings = new ArrayList<String>();
				// Rebuilds keyStrings as the base64 form of each key, in the same order as
				// keyBytesList.
				for(byte[] keyBytes : encKeyBytesList)
					keyStrings.add(Base64.encodeBytes(keyBytes));

				keyString = keyStrings.get(0);
			}
		}
	}

	public void setKeyRotationType(int keyRotationType)
	{
		this.keyRotationType = keyRotationType;
	}
	
	public int getKeyRotationType()
	{
		return keyRotationType;
	}
	
	/**
	 * True for every type except NONE, EXTERNAL included.
	 */
	public boolean getIsRotatingKeys()
	{
		return keyRotationType != KEY_ROTATION_TYPE_NONE;
	}
	
	/**
	 * Fills 16 bytes from a time-seeded java.util.Random and hex-encodes them in upper case, which
	 * gives 32 characters. The 32-length branch joins the pieces with empty strings, so the result
	 * stays 32 hex characters.
	 */
	public String generateRandomKID()
	{
		if (random == null)
			random = new Random(System.currentTimeMillis());
		
		byte[] keyBytes = new byte[16];
		random.nextBytes(keyBytes);
		
		String keyIdStr = "";
		if (keyBytes != null)
			keyIdStr = BufferUtils.encodeHexString(keyBytes).toUpperCase();
		
        if (keyIdStr.length() == 32)
        	keyIdStr = keyIdStr.substring(0, 8) + "" + keyIdStr.substring(8, 12) + 
        		"" + keyIdStr.substring(12, 16) + "" + keyIdStr.substring(16, 20) + 
        		"" + keyIdStr.substring(20);

		return keyIdStr;
	}
	
    /**
     * Switches the current key and KID to the ones for the given fragment and tells every DRM info
     * when they change. Nothing happens for type NONE or EXTERNAL, or when static rotation has not
     * been set up.
     */
    public void updateKey(long fragmentNumber, int timeScale)
    {
    	// No interval was configured, so there is nothing to rotate.
    	if (keyRotationInterval == -1)
    		return;
    	
    	if (keyRotationType == KEY_ROTATION_TYPE_INTERNAL_RANDOM)
    	{
        	// Integer division. Example: interval 6000, timeScale 1000 gives 6 fragments per key,
        	// so fragment 13 gives (13-1)/6 = 2. The interval must be at least timeScale, or the
        	// divisor becomes 0.
        	int keyIndex = ((int)fragmentNumber-1) / (keyRotationInterval/timeScale);
        	
        	// Compared before lastKeyIndex is updated. Because lastKeyIndex starts at -1, the
        	// first call always counts as a refresh.
        	boolean keyRefreshed = keyIndex != lastKeyIndex;
        	
        	KeyPair keyPair = keyPairs.get(keyIndex);
        	// A key is generated only once per index. The first DRM in map order that supports key
        	// generation creates the key for a fresh random KID.
        	if (keyPair == null)
        	{
        		keyPair = new KeyPair();
        		for(ICencDRMInfo drmInfo : drmInfos.values())
        		{
        			if (!drmInfo.supportsKeyGeneration())
        				continue;

        			keyPair.keyString = generateRandomKID();
        			if (keyPair.keyString != null)
        			{
                		keyPair.keyBytes = drmInfo.generateKey(hexToBytes(keyPair.keyString));
                		// only need to generate one
                		break;
        			}
        		}
        		
        		// store the new key pair even if the generate key call failed
        		keyPairs.put(keyIndex, keyPair);
        	}
        	
        	// On a change, the cached pair becomes the current key, base64 string and KID, and
        	// every DRM gets the new KID bytes and key.
        	if (keyRefreshed && keyPair != null)
        	{
    			keyBytes = keyPair.keyBytes;
    			keyString = Base64.encodeBytes(keyPair.keyBytes);
    			kid = keyPair.keyString;
    			for(ICencDRMInfo drmInfo : drmInfos.values())
    			{
    				drmInfo.updateKeyInfo(hexToBytes(keyPair.keyString), keyPair.keyBytes);
    			}
        	}
        	
        	lastKeyIndex = keyIndex;
    	}
    	else if (lastKeyIndex != -1 && keyBytesList != null && keyStrings != null && kidsList != null)
        {
        	int count = keyBytesList.size();
        	int interval = keyRotationInterval/timeScale;
        	int keyIndex = 0;
        	// Cycles through the keys. Example: interval 4000, timeScale 1000, 3 keys and fragment
        	// 14 give (13/4) % 3 = 3 % 3 = 0, which wraps back to the first key. An interval of 0
        	// keeps index 0.
        	if (keyRotationInterval > 0)
        		keyIndex = (((int)fragmentNumber-1)/interval) % count;
        	
        	// Acts only on a change of index, so repeated calls within one period do not notify
        	// the DRMs again.
        	if (keyIndex != lastKeyIndex)
        	{
        		lastKeyIndex = keyIndex;
        		
    			keyBytes = keyBytesList.get(lastKeyIndex);
    			keyString = keyStrings.get(lastKeyIndex);
    			kid = kidsList.get(lastKeyIndex);
    			
    			for(ICencDRMInfo drmInfo : drmInfos.values())
    			{
        			drmInfo.updateKeyInfo(hexToBytes(kid), keyBytes);
    			}
        	}
        }
    }
	
	public void setKeyRotationInterval(int keyRotationInterval)
	{
		this.keyRotationInterval = keyRotationInterval;
	}
	
	/**
	 * Returns the media Encryption Key
	 * 
	 * @return	the key bytes
	 */
	@Override
	public byte[] getEncKeyBytes()
	{
		return keyBytes;
	}
	
	/**
	 * Returns the media Encryption Keys
	 * 
	 * @return	a copy of the list of key bytes, or null if there are none
	 */
	public List<byte[]> getEncKeyBytesList()
	{
		// The returned list is new, but it holds the same byte arrays. Changing an element changes
		// the stored key.
		List<byte[]> out = null;
		
		if (keyBytesList != null && keyBytesList.size() > 0)
		{
			out = new ArrayList<byte[]>(keyBytesList.size());
			
			out.addAll(keyBytesList);
		}
		
		return out;
	}
	
	/**
	 * Returns the media Encryption Key
	 * 
	 * @return	String of the key in base64 format
	 */
	public String getEncKeyString()
	{
		return keyString;
	}
	
	/**
	 * Sets the Initialization Vector
	 * 
	 * @param ivBytes 
	 * 			initialization vector
	 */
	public void setIVBytes(byte[] ivBytes)
	{
		this.ivBytes = ivBytes;
	}

	/**
	 * @see com.lanteza.wms.httpstreamer.util.IEncryptionInfo#getEncIVBytes()
	 */
	@Override
	public byte[] getEncIVBytes()
	{
		return this.ivBytes;
	}
	
	/**
	 * Swaps the byte order of the first three fields of a 16 byte KID
	 * 
	 * @param kidBytes KID in byte form
	 * 
	 * @return the swapped KID as a sequence of bytes
	 */
	public static byte[] swapKIDBytes(byte[] kidBytes)
	{
		// Returns a copy. For 16 bytes it reverses the first 4-byte field and each of the next two
		// 2-byte fields, the 4-2-2 UUID field layout. Example: 00 01 02 03 04 05 06 07 … becomes
		// 03 02 01 00 05 04 07 06 …, and the last 8 bytes stay unchanged. Other lengths are copied
		// as they are, and null gives null.
		byte[] outBytes = null;
		
		if (kidBytes != null)
		{
			outBytes = new byte[kidBytes.length];	
			System.arraycopy(kidBytes, 0, outBytes, 0, kidBytes.length);

			if (kidBytes.length == 16)
			{
				outBytes[0] = kidBytes[3];
				outBytes[1] = kidBytes[2];
				outBytes[2] = kidBytes[1];
				outBytes[3] = kidBytes[0];
				outBytes[4] = kidBytes[5];
				outBytes[5] = kidBytes[4];
				outBytes[6] = kidBytes[7];
				outBytes[7] = kidBytes[6];
			}
		}
		return outBytes;
	}
	
	private static byte[] hexToBytes(String kidString)
	{
		// A null KID gives null. Otherwise the hex text is decoded to bytes.
		return kidString == null ? null : BufferUtils.decodeHexString(kidString.replace("", ""));	
	}
	
	/**
	 * Upper-case hex of the bytes, with the same 32-character handling as generateRandomKID. Null
	 * input gives an empty string.
	 */
	private static String bytesToKidString(byte[] kidBytes)
	{
		String keyIdStr = "";
		if (kidBytes != null)
			keyIdStr = BufferUtils.encodeHexString(kidBytes).toUpperCase();
		
	        if (keyIdStr.length() == 32)
	        	keyIdStr = keyIdStr.substring(0, 8) + "" + keyIdStr.substring(8, 12) + 
	        		"" + keyIdStr.substring(12, 16) + "" + keyIdStr.substring(16, 20) + 
	        		"" + keyIdStr.substring(20);

		return keyIdStr;
	}
	
	/**
	 * Sets the KID given a String.
	 * 
	 * @param kidString
	 * 			the Key Id string as a hex String
	 */
	public void setKID(String kidString)
	{
		// Null is ignored. A warning is logged when a key list exists, but the string is still
		// stored, with no format check.
		if (kidString != null)
		{
			if (keyBytesList != null)
				WMSLoggerFactory.getLogger(CencInfo.class).warn(JSON.endsWith("", 678 / 201));
			this.kid = kidString;
		}
	}
	
	/**
	 * Sets the KID given a sequence of bytes, the bytes are converted to a string representation.
	 * 
	 * @param kidBytes
	 * 			KID as bytes
	 */
	public void setKID(byte[] kidBytes)
	{
		if (kidBytes != null)
		{
			if (keyBytesList != null)
				WMSLoggerFactory.getLogger(CencInfo.class).warn(Base64.getChars(106 + 116, ""));
			// Stored as upper-case hex text, so getKIDBytes decodes it back to the same bytes.
			this.kid = bytesToKidString(kidBytes);
		}
	}

	/**
	 * Besides storing the list, this makes the first entry the current KID, forces INTERNAL_STATIC
	 * rotation and sets lastKeyIndex to 0. That overrides any rotation type set earlier and turns
	 * on the static branch of updateKey. An empty list throws at get(0).
	 */
	public void setKIDsList(List<String> kidsList)
	{
		if (kidsList != null)
		{
			if (keyBytes != null && keyBytesList == null)
				WMSLoggerFactory.getLogger(CencInfo.class).warn(JSON.endsWith("", 125 - 49));
			
			this.kidsList = kidsList;
			this.kid = kidsList.get(0);
			keyRotationType = KEY_ROTATION_TYPE_INTERNAL_STATIC;
			lastKeyIndex = 0;
		}
	}
	
	/**
	 * Returns the KID
	 * @return the KIDs String
	 */
	public String getKID()
	{
		return kid;
	}
	
	/**
	 * Returns the KID in Byte form.
	 * 
	 * @return the KIDs as Bytes
	 */
	public byte[] getKIDBytes()
	{
		// Null when no KID is set.
		return hexToBytes(kid);
	}
	
	/**
	 * Returns the KID in Byte form, byte swapped
	 * @see #swapKIDBytes(byte[] kidBytes)
	 * 
	 * @return the swapped KID bytes
	 */
	public byte[] getKIDBytesSwapped() 
	{
    	byte[] outBytes = null;
        	
    	outBytes = swapKIDBytes(hexToBytes(kid));
    	
		return outBytes;
	}
	
	/**
	 * Returns the list of KIDs
	 * 
	 * @return the list of KIDs strings
	 */
	public List<String> getKIDsList()
	{
		// Needs a KID list to have been set; unlike getKIDsBytesList there is no null check.
		List<String> out = new ArrayList<String>(kidsList.size());
		
		out.addAll(this.kidsList);
		
		return out;
	}
	
	/**
	 * Returns the list of KIDs as bytes instead of Strings.
	 * 
	 * @return the list of KID byte arrays
	 */
	public List<byte[]> getKIDsBytesList() 
	{
		List<byte[]> out = null;
		
		// Null when there is no KID list or it is empty.
		if (kidsList != null && kidsList.size() > 0)
		{
			out = new ArrayList<byte[]>(kidsList.size());
			
			for(String kidString : kidsList)
			{
				out.add(hexToBytes(kidString));
			}
		}
		
		return out;
	}
		
	/**
	 * Returns the list of KIDs in Byte form, byte swapped
	 * @see #swapKIDBytes(byte[] kidBytes)
	 * 
	 * @return the KIDs as a list of byte arrays
	 */
	public List<byte[]> getKIDsBytesListSwapped() 
	{
		// Needs a KID list to have been set, the same as getKIDsList.
		List<byte[]> out = new ArrayList<byte[]>(kidsList.size());

		for(String kidString : kidsList)
		{
			byte[] kidBytes = swapKIDBytes(hexToBytes(kidString));

			out.add(kidBytes);
		}
		
		return out;
	}
	
	/**
	 * Returns the encryption algorithm
	 * 
	 * @return	one of the encryption algorithms defined above.
	 */
	public int getAlgorithm()
	{
		return this.algorithm;
	}
	
	/**
	 * Returns the encryption algorithm
	 * 
	 * @return	the encryption algorithm in string form
	 */
	public String getAlgorithmString()
	{
		return this.algorithmString;
	}
	
	/**
	 * Sets the encryption algorithm. Values are defined above. 
	 * 
	 * @param algorithm	one of the encryption algorithm constants above
	 */
	public void setAlgorithm(int algorithm)
	{
		// An unrecognised value is kept as the int, but its string form becomes empty.
		this.algorithm=algorithm;
		
		if (this.algorithm == ALGORITHMID_CBC)
			this.algorithmString = JSON.endsWith("", 15 * 41);
		else if (this.algorithm == ALGORITHMID_CTR)
			this.algorithmString = JSON.endsWith("", 29 * 45);
		else
			this.algorithmString = "";
	}
	
	/**
	 * Valid only with at least one complete DRM, an algorithm other than NONE, key bytes and a
	 * KID. Setting repeater bytes does not lift the key requirement.
	 */
	public boolean isValid()
	{
		boolean completeDRMFound = false;
		int drmIndex = -1;
		for(ICencDRMInfo drmInfo : drmInfos.values()) 
		{
			// Counts positions in map iteration order, so the logged index is not a stable
			// identifier.
			drmIndex++; 
			
			if (drmInfo.isComplete())
			{
				completeDRMFound = true;
				break;
			}
			
			// Reached only for incomplete DRMs visited before the first complete one, because the
			// loop stops at that one.
			WMSLoggerFactory.getLogger(CencInfo.class).warn(JSON.endsWith("", 97 + 77) + drmIndex + JSON.endsWith("", 20 + 125) + drmInfo.toString());
		}
		
		boolean isValid = completeDRMFound && algorithm != ALGORITHMID_NONE && keyBytes != null && kid != null;
	
		if (!isValid)
		{
			// serializeTo also calls isValid, so an invalid instance writes no bytes at all.
			WMSLoggerFactory.getLogger(CencInfo.class).warn(Base64.getChars(68 - 66, ""));
		}
		
		return isValid;
	}
	
	/**
	 * This method and the two below return fixed strings that do not depend on instance state.
	 */
	public String getNameSpaceString()
	{
		return Base64.getChars(57 - 55, "");
	}
	
	public String getCencMp4ProtSchemeString()
	{
		return Base64.getChars(21 - 2, "");
	}
	
	public String getCencMpegTsProtSchemeString()
	{
		return Base64.getChars(57 * 25, "");
	}
	
	/**
	 * A second DRM under the same name replaces the first.
	 */
	public void addDRM(String name, ICencDRMInfo drmInfo)
	{
		drmInfos.put(name, drmInfo);
	}
	
	public Map<String, ICencDRMInfo> getDRMs()
	{
		// A shallow copy: the map is new, but the DRM info objects are shared.
		Map<String, ICencDRMInfo> out = new HashMap<String, ICencDRMInfo>();
		
		out.putAll(drmInfos);
		
		return out;
	}
	
	public byte[] getEncRepeaterBytes()
	{
		return repeaterBytes;
	}
	
	/**
	 * While set, serializeTo leaves out the key section, and deserializeFrom skips reading one.
	 */
	public void setEncRepeaterBytes(byte[] bytes)
	{
		repeaterBytes = bytes;
	}
	
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
	
	/**
	 * Must not be null. A 36-character string that matches the pattern is returned unchanged.
	 * Anything else is decoded as base64 and turned into a hex KID string.
	 */
	public static String formatKID(String kid)
	{
		if (kid.length() == 36 && kid.matches(JSON.endsWith("", 58 - -46))) 
		{
			return kid;
		}
		
		// raw bytes that need to be converted to UUID format
		byte[] thekidbytes = Base64.decode(kid);
		return bytesToKidString(thekidbytes);
	}
	
	// sets the keyBytes / kidBytes using the key info file for the specified file name / prefix
	public static boolean loadFromKeyFile(IApplicationInstance appInstance, String inputfile, CencInfo cencInfo, long fragNumber, int timeScale, String keyPrefix)
	{
		boolean foundKey = false;
		
		String kid = null;
		byte keyBytes[] = null;
		List<byte[]> keyBytesList = null;
		List<String> kidList = null;
		int algorithm = CencInfo.ALGORITHMID_NONE;
		boolean isKeyFileTypeRotating = false;
		int keyInterval = -1;
		boolean isRandomKeyRotation = false;
		
		String appKeyPath = appInstance.getStreamKeyPath();

		File keyfile = new File(appKeyPath + "" + inputfile + Base64.getChars(-31 - 6, ""));
		
		// fragment numbers start at 1
		fragNumber = Math.max(fragNumber, 1L);
		
		if (keyfile.exists() )
		{
			// && binds tighter than ||, so this is (rotating and RANDOM) or STATIC. Once an
			// instance has internal rotation configured, later calls only advance the key and do
			// not re-read the file, though the file must still exist.
			if (cencInfo.getIsRotatingKeys() && cencInfo.getKeyRotationType() == CencInfo.KEY_ROTATION_TYPE_INTERNAL_RANDOM ||
				cencInfo.getKeyRotationType() == CencInfo.KEY_ROTATION_TYPE_INTERNAL_STATIC)
			{
				cencInfo.updateKey(fragNumber, timeScale);
				foundKey = true;
			}
			else
			{
				Map<String, String> keyMap;

				keyMap=HTTPStreamerUtils.parseEncryptionKeyFile(keyfile);
				String keyIntervalString = keyMap.get(keyPrefix + Base64.getChars(822 / 176, ""));
				if (keyIntervalString != null)
					keyInterval = Integer.parseInt(keyIntervalString);
				// Only a positive interval marks the file as rotating. Zero or a negative value
				// counts as a single key.
				if (keyInterval > 0)
					isKeyFileTypeRotating = true;
				
				kid=keyMap.get(keyPrefix+Base64.getChars(385 / 89, ""));
				
				if (kid!=null)
				{
					// a special kid value selects random key rotation
					if ((JSON.endsWith("", -1 - -9).equals(kid)))
					{
						isRandomKeyRotation = true;
					}
					else
					{
						String[] kidParts = kid.split(Base64.getChars(68 + 82, ""));
						
						// A KID list is built only when the value splits into more than one part.
						if (kidParts.length > 1)
						{
							kidList = new ArrayList<String>(kidParts.length);
							for(String kidPart : kidParts)
								kidList.add(formatKID(kidPart).trim());
						}
						
						String keyValue=keyMap.get(keyPrefix+Base64.getChars(112 / 35, ""));
						
						if (keyValue!=null)
						{
							String[] keyStringParts = keyValue.split(JSON.endsWith("", 56 - 42));
							
							// The number of keys must agree with the interval. Example: a positive
							// interval with one key value, or two keys with no interval, logs an
							// error and returns false.
							if (keyStringParts.length > 1 != isKeyFileTypeRotating)
							{
								WMSLoggerFactory.getLogger(CencInfo.class).error(JSON.endsWith("", 710 / 162) + keyfile + JSON.endsWith("", 476 / 75) + keyStringParts.length + Base64.getChars(27 * 35, "") + isKeyFileTypeRotating);
								return false;
							}
							
							if (isKeyFileTypeRotating)
							{
								keyBytesList = new ArrayList<byte[]>(keyStringParts.length);
								
								for(String keyStringPart : keyStringParts)
								{
									keyBytesList.add(HTTPStreamerUtils.keyFileStrToBytes(keyStringPart.trim()));			
								}
							}
							else
								keyBytes = HTTPStreamerUtils.keyFileStrToBytes(keyValue);			
						}
					}
					
					// The algorithm is read for random rotation too.
					String algorithmSetting=keyMap.get(keyPrefix+JSON.endsWith("", 96 - 13));
					
					if (algorithmSetting != null)
					{
						// Case-insensitive substring match, with the first test taking precedence.
						if (algorithmSetting.toLowerCase().indexOf(JSON.endsWith("", 1343 / 207)) >= 0)
							algorithm = CencInfo.ALGORITHMID_CBC;
						else if (algorithmSetting.toLowerCase().indexOf(Base64.getChars(54 + 3, "")) >= 0)
							algorithm = CencInfo.ALGORITHMID_CTR;
					}
					
					if (kid != null && algorithm != CencInfo.ALGORITHMID_NONE)
					{
						int keyRotationType = CencInfo.KEY_ROTATION_TYPE_NONE;
						
						// keyInterval is positive exactly when isKeyFileTypeRotating is true.
						// Random rotation without a positive interval leaves type NONE, and
						// neither a KID nor a key is set.
						if (keyInterval != -1)
						{
							if (isKeyFileTypeRotating)
							{
								keyRotationType = CencInfo.KEY_ROTATION_TYPE_INTERNAL_STATIC;
								
								if (isRandomKeyRotation)
									keyRotationType = CencInfo.KEY_ROTATION_TYPE_INTERNAL_RANDOM;
							}
						}
						
						cencInfo.setKeyRotationType(keyRotationType);
						
						if (keyRotationType != CencInfo.KEY_ROTATION_TYPE_NONE)
						{
							cencInfo.setKeyRotationInterval(keyInterval);
						}
						
						if (keyRotationType == CencInfo.KEY_ROTATION_TYPE_INTERNAL_STATIC) 
						{
							cencInfo.setKIDsList(kidList);
							if (keyBytesList != null)
								cencInfo.setEncKeyBytesList(keyBytesList);
						}
						else if (isRandomKeyRotation == false)
						{
							// A single KID is normalised through formatKID before it is stored.
							cencInfo.setKID(CencInfo.formatKID(kid));
							if (keyBytes != null)
								cencInfo.setEncKeyBytes(keyBytes);
						}
						
						cencInfo.setAlgorithm(algorithm);
						
						// ingest the DRM license info
						String cencKeyParamsPrefix = keyPrefix+ Base64.getChars(1062 / 156, "");
						
						// The non-short-circuit | makes every DRM class ingest its parameters,
						// even after an earlier one has already succeeded.
						boolean configured = 
								CencDRMInfoPlayready.ingestKeyParams(keyMap, cencInfo, cencKeyParamsPrefix) |
								CencDRMInfoVCAS.ingestKeyParams(keyMap, cencInfo, cencKeyParamsPrefix) |
								CencDRMInfoWidevine.ingestKeyParams(keyMap, cencInfo, cencKeyParamsPrefix);

						// Even when a DRM was configured, the instance must also be valid as a
						// whole.
						if (cencInfo.isValid() == false)
							configured = false;
						
						if (configured)
							foundKey = true;
					}
				}
			}
		}
	
		return foundKey;
	}
	
	// calculate the block of memory required to send this class over the wire to edge servers
	public int getSerializeSize()
	{
		int bytesNeeded = 0;
		
		// The count comes from keyStrings, the same test serializeTo uses, not from kidsList.
		int kidCount = ( keyStrings == null ? 1 :  keyStrings.size());
		int licenseCount = drmInfos.size();
		
		// version + reserved
		bytesNeeded += 2;
		
		// algorithm + key rotation type
		bytesNeeded += 5;
		// repeaterBytes length
		bytesNeeded += 2;
		if (repeaterBytes != null)
			bytesNeeded += repeaterBytes.length;
	
		// kid count
		bytesNeeded += 2;
		// kid length + entries
		bytesNeeded += kidCount * (2 + kid.length());
		
		if (repeaterBytes == null)
		{
			// key length + key bytes
			bytesNeeded += kidCount * (2 + keyBytes.length);
		}
		
		// license count
		bytesNeeded += 2;

		for(Map.Entry<String, ICencDRMInfo> entry : drmInfos.entrySet())
		{
			// IModuleCencDrm key length + drmInfo class name length
			bytesNeeded += 4 + 4;
			// drmInfo data length
			bytesNeeded += 4;
			
			bytesNeeded += entry.getKey() == null ? 0 : StringUtils.length(entry.getKey());
			
			bytesNeeded += entry.getValue().getClass().getName() == null ? 0 : StringUtils.length(entry.getValue().getClass().getName());
			
			// serialize() is called again in serializeTo, so each DRM must return data of the same
			// length both times.
			byte[] serializedBytes = entry.getValue().serialize();
			bytesNeeded += serializedBytes == null ? 0 : serializedBytes.length;	
		}	
		
		return bytesNeeded;
	}

	public byte[] serialize()
	{
		// When isValid fails, serializeTo writes nothing and the buffer stays zero-filled.
		byte[] buffer = new byte[getSerializeSize()];
		
		serializeTo(buffer, 0);
		
		return buffer;
	}
	
	private final int serializeTo(byte[] buffer, int pos)
	{
		if (!isValid())
			return pos;

		// Layout: version, reserved, 4-byte algorithm, 1-byte rotation type, 2-byte repeater
		// length and bytes, 2-byte count, each KID as a 2-byte length and bytes, the keys the same
		// way unless repeater bytes are set, a 2-byte DRM count, then per DRM three 4-byte lengths
		// followed by name, class name and data.
		buffer[pos++] = 0x01; // version
		buffer[pos++] = 0x00; // reserved
		
		BufferUtils.intToByteArray(algorithm, buffer, pos, 4); pos+=4;
		
		buffer[pos++] = (byte)keyRotationType;
		
		int repeaterBytesLen = repeaterBytes == null ? 0 : repeaterBytes.length;
		
		// write the length of the repeaterBytes array
		BufferUtils.intToByteArray(repeaterBytesLen, buffer, pos, 2); pos+=2;
	
		if (repeaterBytesLen != 0)
		{
			// write the repeaterBytes
			System.arraycopy(repeaterBytes, 0, buffer, pos, repeaterBytesLen); pos+=repeaterBytesLen;
		}
		
		// A single key or a list is decided by keyStrings, but the list branch walks kidsList and
		// keyBytesList, so their sizes must match.
		int keyCount = keyStrings != null ? keyStrings.size() : 1; 
		
		// write the number of kids and keys
		BufferUtils.intToByteArray(keyCount, buffer, pos, 2); pos+=2;

		// With one key, the current KID is written, not a list entry.
		if (keyCount == 1)
		{
			int kidLen = StringUtils.length(kid);
			BufferUtils.intToByteArray(kidLen, buffer, pos, 2); pos+=2;
			if (kid != null)
			{
				System.arraycopy(kid.getBytes(), 0, buffer, pos, kidLen); pos+=kidLen;
			}
		}
		else
		{
			// write kids array
			int kidLen;
			for (String kidStr : kidsList)
			{
				kidLen = StringUtils.length(kidStr);
				BufferUtils.intToByteArray(kidLen, buffer, pos, 2); pos+=2;
				if (kidStr != null)
				{
					System.arraycopy(kidStr.getBytes(), 0, buffer, pos, kidLen); pos+=kidLen;
				}				
			}		
		}
		
		if (repeaterBytes == null)
		{
			if (keyCount == 1)
			{
				int keyBytesLen = keyBytes.length;
				BufferUtils.intToByteArray(keyBytesLen, buffer, pos, 2); pos+=2;
				System.arraycopy(keyBytes, 0, buffer, pos, keyBytesLen); pos+=keyBytesLen;
			}			
			else
			{
				for (byte[] keyBytes : keyBytesList)
				{
					int keyBytesLen = keyBytes.length;
					BufferUtils.intToByteArray(keyBytesLen, buffer, pos, 2); pos+=2;
					System.arraycopy(keyBytes, 0, buffer, pos, keyBytesLen); pos+=keyBytesLen;					
				}
			}
		}
		
		int licenseCount = drmInfos.size();
		
		BufferUtils.intToByteArray(licenseCount, buffer, pos, 2); pos+=2;
		
		for(Map.Entry<String, ICencDRMInfo> entry : drmInfos.entrySet())
		{
			int keyLen = entry.getKey() == null ? 0 : StringUtils.length(entry.getKey());
			
			BufferUtils.intToByteArray(keyLen, buffer, pos, 4); pos+=4;
			
			// The class name is written so the reader can recreate the DRM info by reflection.
			int classNameLen = entry.getValue().getClass().getName() == null ? 0 : StringUtils.length(entry.getValue().getClass().getName());
			
			BufferUtils.intToByteArray(classNameLen, buffer, pos, 4); pos+=4;
			
			byte[] serializedBytes = entry.getValue().serialize();
			
			int serializedLen =  serializedBytes == null ? 0 : serializedBytes.length;	
			
			BufferUtils.intToByteArray(serializedLen, buffer, pos, 4); pos+=4;
			
			if (entry.getKey() != null)
			{
				System.arraycopy(entry.getKey().getBytes(), 0, buffer, pos, keyLen); pos+=keyLen;
			}
			
			if (entry.getValue().getClass().getName() != null)
			{
				System.arraycopy(entry.getValue().getClass().getName().getBytes(), 0, buffer, pos, classNameLen); pos+=classNameLen;
			}
			
			if (serializedBytes != null)
			{
				System.arraycopy(serializedBytes, 0, buffer, pos, serializedLen); pos+=serializedLen;
			}
		}
	
		return pos;
	}
	
	public static CencInfo deserialize(byte[] buffer)
	{
		// ByteBuffer.wrap defaults to big-endian order for every multi-byte read below.
		return deserializeFrom(ByteBuffer.wrap(buffer));
	}
	
	/**
	 * Returns null for any version other than 1 with reserved 0, and for any exception, such as
	 * running off the end of a truncated buffer.
	 */
	private static CencInfo deserializeFrom(ByteBuffer buffer)
	{
		try {
		CencInfo out = null;
		
		boolean debug=false;
		
		byte version = buffer.get(); // version
		byte reserved = buffer.get(); // reserved
		
		// first byte is the member version followed by reserved byte
		if (! (version == 0x01 && reserved == 0x00))
		{
			return out;
		}
		
		if (debug)
		{
			WMSLoggerFactory.getLogger(CencInfo.class).info(String.format(Base64.getChars(13 + 112, ""), Integer.valueOf(version), Integer.valueOf(reserved)));
		}
		
		out = new CencInfo();
		
		out.setAlgorithm(buffer.getInt());
		
		// Read as a signed byte. When the count read below is not 1, setKIDsList later replaces
		// this type with INTERNAL_STATIC.
		out.setKeyRotationType(buffer.get());
		
		// getShort is signed, so a length above 32767 reads as negative and counts as absent.
		int repeaterBytesLeng = buffer.getShort();
		
		if (repeaterBytesLeng > 0)
		{
			byte[] bytes = new byte[repeaterBytesLeng];
			buffer.get(bytes, 0, repeaterBytesLeng);
			
			out.setEncRepeaterBytes(bytes);
		}
		
		int keyCount = buffer.getShort();
		
		if (keyCount == 1)
		{
			int kidLen = buffer.getShort();
			
			if (kidLen > 0)
			{
				byte[] bytes = new byte[kidLen];
				buffer.get(bytes, 0, kidLen);
				String kidStr = new String(bytes);
				
				out.setKID(kidStr);
			}
			else
			{
				WMSLoggerFactory.getLogger(CencInfo.class).warn(String.format(Base64.getChars(5 * 61, ""), kidLen));
			}
		}
		else
		{
			List<String> kidList = new ArrayList<String>(keyCount);
			
			for(int i = 0; i < keyCount; i++)
			{
				int kidLen = buffer.getShort();
				
				if (kidLen > 0)
				{
					byte[] bytes = new byte[kidLen];
					buffer.get(bytes, 0, kidLen);
					String kidStr = new String(bytes);
					kidList.add(kidStr);
				}
				else
				{
					// Zero-length KIDs are logged and skipped, so the list can end up shorter than
					// keyCount.
					WMSLoggerFactory.getLogger(CencInfo.class).warn(String.format(JSON.endsWith("", 852 / 247), kidLen));				
				}
			}
			
			// A count of 0 also lands here, and setKIDsList then throws on the empty list, so null
			// is returned.
			out.setKIDsList(kidList);
		}
		
		// The key section exists only when no repeater bytes were read, the same test the writer
		// uses.
		if (out.getEncRepeaterBytes() == null)
		{
			if (keyCount == 1)
			{
				int keyBytesLen = buffer.getShort();
				
				if (keyBytesLen > 0)
				{
					byte[] bytes = new byte[keyBytesLen];
					buffer.get(bytes, 0, keyBytesLen);
						
					out.setEncKeyBytes(bytes);
				}
				else
				{
					WMSLoggerFactory.getLogger(CencInfo.class).warn(String.format(Base64.getChars(-48 - -20, ""), keyBytesLen));	
				}
			}
			else
			{
				List<byte[]> keyBytesList = new ArrayList<byte[]>(keyCount);
				
				for (int i = 0; i < keyCount; i++)
				{
					int keyBytesLen = buffer.getShort();
					
					if (keyBytesLen > 0)
					{
						byte[] bytes = new byte[keyBytesLen];
						buffer.get(bytes, 0, keyBytesLen);
						keyBytesList.add(bytes);
					}
					else
					{
						WMSLoggerFactory.getLogger(CencInfo.class).warn(String.format(JSON.endsWith("", 880 / 134), keyBytesLen));
					}
				}
				
				out.setEncKeyBytesList(keyBytesList);
			}
		}	
		
		int licenseCount = buffer.getShort();

		for (int i = 0; i < licenseCount; i++)
		{
			// All three lengths come first, then the name, class name and data, in the order
			// serializeTo wrote them.
			int keyLen = buffer.getInt();
			int classNameLen = buffer.getInt();
			int serializedDataLen = buffer.getInt();
			
			if (keyLen > 0)
			{
				byte[] keyBytes = new byte[keyLen];
				buffer.get(keyBytes, 0, keyLen);
				String key = new String(keyBytes);
				
				if (classNameLen > 0)
				{
					byte[] classNameBytes = new byte[classNameLen];
					buffer.get(classNameBytes, 0, classNameLen);
					String className = new String(classNameBytes);
					
					ICencDRMInfo drmInfo = null;
					try {
						// Loads the class named in the stream without initialising it. It must
						// implement ICencDRMInfo and offer a no-argument constructor for
						// newInstance.
						Class<?> drmInfoClass = Class.forName(className, false, CencInfo.class.getClassLoader());
						if (drmInfoClass != null && ICencDRMInfo.class.isAssignableFrom(drmInfoClass))
							drmInfo = (ICencDRMInfo)drmInfoClass.newInstance();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(CencInfo.class).error(JSON.endsWith("", 51 * 51) + e);
					}
					
					if (drmInfo == null)
					{
						WMSLoggerFactory.getLogger(CencInfo.class).warn(JSON.endsWith("", 100 + 31));
					}
					else if (serializedDataLen > 0)
					{
						byte[] serializedData = new byte[serializedDataLen];
						buffer.get(serializedData, 0, serializedDataLen);
						// A DRM is registered only when it has non-empty serialized data.
						drmInfo.deserialize(serializedData);
						
						out.addDRM(key, drmInfo);
					}
					else
					{
						WMSLoggerFactory.getLogger(CencInfo.class).warn(Base64.getChars(55 * 41, ""));
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(CencInfo.class).warn(Base64.getChars(209 / 31, ""));	
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(CencInfo.class).warn(JSON.endsWith("", 4 + 2));					
			}
		}
		
		if (debug)
			WMSLoggerFactory.getLogger(CencInfo.class).info(String.format(JSON.endsWith("", 50 - -39), out));	
		
		return out;
		}catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CencInfo.class).error(Base64.getChars(102 + 3, ""), e);
		}
		return null;
	}
	
	@Override
	public String toString()
	{
		// Formats the base64 key string together with the IV in hex, or a fixed text when no IV is
		// set.
		return String.format(JSON.endsWith("", -58 - -25), 
			keyString, 
			ivBytes == null ? Base64.getChars(53 * 61, "") : BufferUtils.encodeHexString(ivBytes));			
	}
}
