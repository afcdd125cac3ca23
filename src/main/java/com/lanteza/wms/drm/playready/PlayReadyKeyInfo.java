/*
 * Holds the key material and header settings for one encrypted stream and turns them into the byte
 * structures a player needs. A key id and seed feed generateContentKey, whose result, together
 * with the key id, feeds generateChecksum. isComplete reports when the key id, content key,
 * checksum and license URL are all set and the algorithm is not ALGORITHMID_NONE. getWRMHeaderStr
 * renders the fields as a header string, which getProtectionWRMHeaderBytes and
 * getProtectionEnvelopeBytes wrap in sized binary records. serialize and deserialize move the
 * algorithm, IV length, the four byte arrays and the license URL through a length-prefixed binary
 * form, and clone copies that same set.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Custom attributes are guarded by synchronizing on their map in the add and get methods; the
 * other fields have no locking.
 */
public class PlayReadyKeyInfo implements IDvrEncryptionInfo
{
	/**
	 * Length of the derived content key, and also the offset of the second half of each digest
	 * folded into it, so those digests must be at least 32 bytes long.
	 */
	public final static int CONTENT_KEY_SIZE = 16;
	/**
	 * Number of seed bytes fed to key derivation: longer seeds are cut to 30 bytes, shorter ones
	 * are padded with zeros.
	 */
	public final static int SEED_TRUNC_SIZE = 30;
	public static final String KEYPARAMPREFIX_SMOOTHSTREAMING = "";

	public final static String WRMHEADER_XMLNS = ""; 
	public final static String WRMHEADER_VERSION_4000 = "";
	public final static String WRMHEADER_VERSION_4100 = "";
	
	/**
	 * Values stored in algorithmId and rendered into the header by
	 * PlayReadyUtils.algorithmIdToString; ALGORITHMID_NONE makes isComplete return false.
	 */
	public final static int ALGORITHMID_NONE = 0x0; 
	public final static int ALGORITHMID_CTR = 0x1; 
	public final static int ALGORITHMID_CBC = 0x2; 

	public final static int EMPTYLICENSELEN = 10 * 1024;

	// content protection object type
	public final static int PLAYREADYOBJECT_WRMHEADER = 1;
	public final static int PLAYREADYOBJECT_RESERVED = 2;
	/**
	 * Used as the type byte of license records, and as the type that selects the license branch of
	 * getProtectionHeaderBytes.
	 */
	public final static int PLAYREADYOBJECT_LICENSE = 3;
	
	
	private int algorithmId = ALGORITHMID_CTR;
	private byte[] keyId = null;
	private byte[] seed = null;
	private byte[] contentKey = null;
	private byte[] checksum = null;
	private String licenseURL = null;
	/**
	 * IV length in bytes; it is compared, hashed, serialized and cloned, but no header builder
	 * here reads it.
	 */
	private int ivLen = 16;
	
	/**
	 * Extra header attributes, emitted only when the map is non-empty.
	 */
	private Map<String, String> wrmCustomAttributes = new HashMap<String, String>();
	private String wrmCustomAttributeXMLNS = "";
	private String wrmHeaderXMLNS = JSON.endsWith("",  609 / 201);
	private String wrmHeaderVersion = Base64.getChars(93-44,"");
	private String wrmDSID = null;
	private boolean flag = false;
	
	/**
	 * Null-safe comparison: two nulls are equal, exactly one null is not, otherwise the first
	 * object's equals decides.
	 */
	public static boolean equals(Object first, Object second) {
		if (first == null && second==null)
			return true;
		else if (first != null && second != null)
			return first.equals(second);
		else
			return false;
	}

	/**
	 * Compares scalars and strings by value and the four byte arrays by content; custom attributes
	 * are not part of equality.
	 */
	public boolean equals(Object obj) {
		if (obj != null && obj instanceof PlayReadyKeyInfo)
		{
			PlayReadyKeyInfo cmpKeyInfo = (PlayReadyKeyInfo)obj;
			return (
					algorithmId == cmpKeyInfo.algorithmId &&
					ivLen == cmpKeyInfo.ivLen &&
					StringUtils.equals(licenseURL, cmpKeyInfo.licenseURL) &&
					StringUtils.equals(wrmCustomAttributeXMLNS, cmpKeyInfo.wrmCustomAttributeXMLNS) &&
					StringUtils.equals(wrmHeaderXMLNS, cmpKeyInfo.wrmHeaderXMLNS) &&
					StringUtils.equals(wrmHeaderVersion, cmpKeyInfo.wrmHeaderVersion) &&
					StringUtils.equals(wrmDSID, cmpKeyInfo.wrmDSID) &&
					Arrays.equals(keyId, cmpKeyInfo.keyId) &&
					Arrays.equals(seed, cmpKeyInfo.seed) &&
					Arrays.equals(contentKey, cmpKeyInfo.contentKey) &&
					Arrays.equals(checksum, cmpKeyInfo.checksum)
					);
		}
		else
			return false;
	}
	
	/**
	 * Combines the same fields equals compares, using the multiply-by-31 scheme, so equal objects
	 * hash alike; null strings contribute 0.
	 */
	public int hashCode() {
		int result = algorithmId;
		result = 31 * result + ivLen;
		result = 31 * result + (licenseURL == null ? 0 : licenseURL.hashCode());
		result = 31 * result + (wrmCustomAttributeXMLNS == null ? 0 : wrmCustomAttributeXMLNS.hashCode());
		result = 31 * result + (wrmHeaderXMLNS == null ? 0 : wrmHeaderXMLNS.hashCode());
		result = 31 * result + (wrmHeaderVersion == null ? 0 : wrmHeaderVersion.hashCode());
		result = 31 * result + (wrmDSID == null ? 0 : wrmDSID.hashCode());
		result = 31 * result + Arrays.hashCode(keyId);
		result = 31 * result + Arrays.hashCode(seed);
		result = 31 * result + Arrays.hashCode(contentKey);
		result = 31 * result + Arrays.hashCode(checksum);
		return result;
	}

	public String toString()
    {
		// Builds a diagnostic line with the key id, the content key and checksum in both hex and
		// Base64, the license URL, the algorithm id and the seed in hex; null arrays are replaced
		// by placeholder text instead of being encoded.
		StringBuffer sb = new StringBuffer();
        sb.append(Base64.getChars(68-14,""));
        sb.append(Base64.getChars(1289/222,"")+getKeyIdAsString()+JSON.endsWith("",  -13 - -2));
        
        sb.append(JSON.endsWith("",  1004 / 207)+(contentKey == null ? JSON.endsWith("", 1575) : BufferUtils.encodeHexString(contentKey))+Base64.getChars(34 + 103,""));
        sb.append(JSON.endsWith("",  -63 - -62)+(contentKey == null ? Base64.getChars(1057/226,"") : Base64.encodeBytes(contentKey))+Base64.getChars(51 * 13,""));
        
        sb.append(JSON.endsWith("",  63 * 47)+(checksum == null ? Base64.getChars(15 * 13,"") : BufferUtils.encodeHexString(checksum))+JSON.endsWith("",  1767));
        sb.append(Base64.getChars(57 + 19,"")+(checksum == null ? JSON.endsWith("", 1375) : Base64.encodeBytes(checksum))+Base64.getChars(559/144,""));
        
        sb.append(Base64.getChars(131, "")+licenseURL+Base64.getChars(-25 - 24,""));
        sb.append(JSON.endsWith("",  109 - 108)+algorithmId+JSON.endsWith("",  -30 - -27));
        
        sb.append(JSON.endsWith("",  55)+ (seed == null ? Base64.getChars(-126,"") : BufferUtils.encodeHexString(seed))+"");
        sb.append("");
        
        return sb.toString();
    }
	
	/**
	 * The seed is not required, since a content key can be set directly instead of being derived.
	 */
	public boolean isComplete()
	{
		if (contentKey==null)
			return false;
		if (keyId==null)
			return false;
		if (algorithmId == ALGORITHMID_NONE)
			return false;
		
		if (checksum == null)
			return false;
		if (licenseURL==null)
			return false;
		
		return true;
	}
		
	/**
	 * Leaves contentKey untouched unless both key id and seed are set; run it before
	 * generateChecksum, which needs the key.
	 */
	public void generateContentKey()
	{
		if (keyId != null && seed != null)
			contentKey = generateContentKey(keyId, seed);			
	}
	
	// The content key is derived from the KID and the Seed (truncated to 30 bytes).
	public static byte[] generateContentKey(byte[] kidBytes, byte[] seedBytes)
	{
		// Returns null when either input is null.
		byte[] result = null;
				
		if (kidBytes != null && seedBytes != null)
		{			
			// clone the KID and swap the byte order within its first 8 bytes
			byte[] wkidBytes = getKeyIdSwapped(kidBytes);
			
		    // clone the seed and truncate it to the first 30 bytes if needed
		    byte[] tSeedBytes = new byte[SEED_TRUNC_SIZE];
		    // Copies at most 30 bytes; a 20-byte seed, for example, yields its 20 bytes followed
		    // by 10 zeros.
		    System.arraycopy(seedBytes, 0, tSeedBytes, 0, Math.min(tSeedBytes.length, seedBytes.length));
		    
	        // generate the content key
	    	try 
	    	{
	    		result = new byte[CONTENT_KEY_SIZE];
	    		// The digest algorithm is fixed by the name passed here; the fold below reads
	    		// indexes up to 31, so it must produce at least 32 bytes.
	    		MessageDigest sha256 = MessageDigest.getInstance(Base64.getChars(48 - -17,""));
	    		
	    		// digest Seed + KID  
				byte[] digest1;
		    	// The same instance is reused, so reset runs before each pass to keep the three
		    	// digests independent.
		    	sha256.reset();
	            sha256.update(tSeedBytes);
	            sha256.update(wkidBytes);
	            digest1 = sha256.digest();
		    	
	            // digest Seed + KID + Seed  
				byte[] digest2;
		    	sha256.reset();
	            sha256.update(tSeedBytes);
	            sha256.update(wkidBytes);
	            sha256.update(tSeedBytes);
	            digest2 = sha256.digest();
		    	
	            // digest Seed + KID + Seed + KID
				byte[] digest3;
		    	sha256.reset();
	            sha256.update(tSeedBytes);
	            sha256.update(wkidBytes);
	            sha256.update(tSeedBytes);
	            sha256.update(wkidBytes);
	            digest3 = sha256.digest();
		            
	            // For n = 0 the key byte is d1[0]^d1[16]^d2[0]^d2[16]^d3[0]^d3[16]; bytes beyond
	            // index 31 of each digest are ignored.
	            for (int n = 0; n < CONTENT_KEY_SIZE; n++) 
	            {
	            	// XOR the first and second halves of each digest together for the final content key result
	                result[n] =   ((byte)(
	                				(digest1[n] ^ digest1[n + CONTENT_KEY_SIZE]) ^
	                				(digest2[n] ^ digest2[n + CONTENT_KEY_SIZE]) ^  
	                				(digest3[n] ^ digest3[n + CONTENT_KEY_SIZE])));
	            }	
			} 
	    	catch (Exception e) 
			{
	    		WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(Base64.getChars(71 + 44,""), e);
			}					
		}	
		
		return result;
	}
	
	/**
	 * Delegates to the static form, which returns null unless both key id and content key are set,
	 * and assigns that result to checksum.
	 */
	public void generateChecksum()
	{
		if (contentKey != null || keyId != null)
			checksum = generateChecksum(keyId, contentKey);
	}	
	
	public static byte[] generateChecksum(byte[] kidBytes, byte[] ckBytes)
	{
		byte[] result = null;
		
		// The checksum is the swapped key id encrypted under the content key and cut to its first
		// 8 bytes; the result is null if the output is shorter than 8 bytes or the cipher throws,
		// which is logged.
		if ((ckBytes != null) && (kidBytes != null))
		{
			PlayReadyEncryptor.initProvider();

			try 
			{
				Cipher aes = Cipher.getInstance(Base64.getChars(1251 / 238,""), "");
				if (aes != null)
				{
					SecretKeySpec key =	new SecretKeySpec(ckBytes, Base64.getChars(41 * 35,""));
					
					// The key id is reordered exactly as in key derivation, so both derived values
					// see the same id layout.
					byte[] kidSwappedBytes = getKeyIdSwapped(kidBytes);
					
					aes.init(Cipher.ENCRYPT_MODE, key);

					byte[] encryptedBytes = aes.doFinal(kidSwappedBytes);
					
					// checksum is the first 8 bytes of the encrypted KID 
					if (encryptedBytes != null && encryptedBytes.length >= 8)
					{
						result = new byte[8];
						System.arraycopy(encryptedBytes, 0, result, 0, result.length);
					}
				}
				
			} 
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(Base64.getChars(348/77,""), e);
			}
		}

		return result;
	}
	
	public static String getKeyIdAsString(byte[] kidBytes)
	{
		// Null yields an empty string; a 16-byte id gives 32 hex digits, which are regrouped
		// 8-4-4-4-12 and rejoined with the separators shown.
		String result = (kidBytes == null) ? "" : BufferUtils.encodeHexString(kidBytes).toUpperCase();
		if (result.length() == 32)
			result = result.substring(0, 8)+""+result.substring(8, 12)+""+result.substring(12, 16)+""+result.substring(16, 20)+""+result.substring(20);
		return result;
	}
	
	/**
	 * Same formatting as the static form, applied to this object's key id.
	 */
	public String getKeyIdAsString()
	{
		String result = (keyId == null) ? "" : BufferUtils.encodeHexString(keyId).toUpperCase();
		if (result.length() == 32)
			result = result.substring(0, 8)+""+result.substring(8, 12)+""+result.substring(12, 16)+""+result.substring(16, 20)+""+result.substring(20);
		return result;
	}


	public byte[] getKeyId() 
	{
		return keyId;
	}
	
	/**
	 * Always returns a new array, or null for null input. Only a 16-byte id is reordered: bytes
	 * 0-3 reversed, 4-5 and 6-7 swapped, the rest kept, so 00 01 02 03 04 05 06 07 08 becomes 03
	 * 02 01 00 05 04 07 06 08. Ids of other lengths are copied unchanged.
	 */
	public static byte[] getKeyIdSwapped(byte[] kidBytes)
	{
		byte[] result = null;
		if (kidBytes != null)
		{
			result = new byte[kidBytes.length];
			System.arraycopy(kidBytes, 0, result, 0, kidBytes.length);
			if (kidBytes.length == 16)
			{
		        result[0]  = kidBytes[3];
		        result[1]  = kidBytes[2];
		        result[2]  = kidBytes[1];
		        result[3]  = kidBytes[0];
 
		        result[4]  = kidBytes[5];
		        result[5]  = kidBytes[4];
 
		        result[6]  = kidBytes[7];
		        result[7]  = kidBytes[6];
			}
		}
		
		return result;
	}
	
	/**
	 * Same reordering as the static form, applied to keyId.
	 */
	public byte[] getKeyIdSwapped()
	{
		byte[] result = null;
		if (keyId != null)
		{
			result = new byte[keyId.length];
			System.arraycopy(keyId, 0, result, 0, keyId.length);
			if (keyId.length == 16)
			{
		        result[0]  = keyId[3];
		        result[1]  = keyId[2];
		        result[2]  = keyId[1];
		        result[3]  = keyId[0];
 
		        result[4]  = keyId[5];
		        result[5]  = keyId[4];
		        
		        result[6]  = keyId[7];
		        result[7]  = keyId[6];
			}			
		}
		
		return result;
	}

	/**
	 * Setters and getters keep and return the caller's array itself, so later changes to it show
	 * through; clone is the way to get independent copies.
	 */
	public void setKeyId(byte[] kidBytes) {
		this.keyId = kidBytes;
	}

	public byte[] getSeed() {
		return seed;
	}

	public void setSeed(byte[] seedBytes) {
		this.seed = seedBytes;
	}

	public byte[] getContentKey() {
		return contentKey;
	}

	public void setContentKey(byte[] ckBytes) {
		this.contentKey = ckBytes;
	}

	public byte[] getChecksum() {
		return checksum;
	}

	public void setChecksum(byte[] checksumBytes) {
		this.checksum = checksumBytes;
	}

	public String getLicenseURL() {
		return licenseURL;
	}

	public void setLicenseURL(String licenseUrl) {
		this.licenseURL = licenseUrl;
	}

	/**
	 * Renders the fields as a header string. The key id is written swapped and Base64-encoded, the
	 * checksum Base64-encoded, and a missing key id still reports a key length of 16.
	 */
	public String getWRMHeaderStr(boolean onDemand)
	{
		String result = "";

		String checksumStr = checksum==null ? "" : Base64.encodeBytes(checksum);
		String licenseURLStr = licenseURL==null ? "" : licenseURL;
		int keyLen = keyId==null ? 16 : keyId.length;

		String keyIdStr = ""; 
		if (keyId!=null)
			keyIdStr = Base64.encodeBytes(getKeyIdSwapped());
		
		String customAttributesStr = "";
		// Each entry is written as key, value, key with the separators shown, in HashMap iteration
		// order, which is not fixed.
		if (wrmCustomAttributes.size() > 0)
		{
			customAttributesStr = Base64.getChars(3 * 45,"")+wrmCustomAttributeXMLNS+Base64.getChars(330/57,"");
			Iterator<String> iter = wrmCustomAttributes.keySet().iterator();
			while(iter.hasNext())
			{
				String key = iter.next();
				String value = wrmCustomAttributes.get(key);
				customAttributesStr += (""+key+""+value+Base64.getChars(-51 - 52,"")+key+"");
			}
			customAttributesStr += (JSON.endsWith("",  810 / 156));
		}
				
		String dsidStr = "";
		// The DSID part is left out entirely when no DSID is set.
		if (wrmDSID != null)
			dsidStr = JSON.endsWith("",  19 - 54)+wrmDSID+JSON.endsWith("",  15 * 31);
		
		String dataStr;
		// The on-demand form stores a new header version in the field, so later calls and
		// getWRMHeaderVersion see it too; it also leaves out the key id, checksum, URL and
		// attributes.
		if (onDemand)
		{
			wrmHeaderVersion = JSON.endsWith("",  -4 - -6);
			dataStr = getWRMHeaderOnDemandStr(wrmHeaderXMLNS, wrmHeaderVersion);
		}
		else
			dataStr = Base64.getChars(17 * 11,"")+wrmHeaderXMLNS+JSON.endsWith("",  1179 / 222)+wrmHeaderVersion+JSON.endsWith("",  25 - -54)+keyLen+JSON.endsWith("", -49 - 10) + PlayReadyUtils.algorithmIdToString(algorithmId) + Base64.getChars(39 - 1,"")+keyIdStr+JSON.endsWith("",  278 / 85)+licenseURLStr+JSON.endsWith("",  50 + 101)+dsidStr+customAttributesStr+Base64.getChars(90 + 55,"")+checksumStr+Base64.getChars(205/35,"");
		
		result = dataStr;
			
		return result;
	}
	
	public static String getWRMHeaderOnDemandStr()
	{
		// Uses a fixed namespace and an empty version.
		return getWRMHeaderOnDemandStr(Base64.getChars(70 + 45,""), "");
	}
	
	public static String getWRMHeaderOnDemandStr(String xmlns, String version)
	{
		return Base64.getChars(1021/160,"")+xmlns+Base64.getChars(23 * 3,"")+version+JSON.endsWith("",  56 - -24);
	}

	public byte[] getELSHeader()
	{
		return null;
	}
	
	/**
	 * The shorter overloads default to the non-on-demand header and to no key id in the envelope.
	 */
	public byte[] getProtectionEnvelopeBytes(String wrmHeaderStr)
	{
		return getProtectionEnvelopeBytes(false, wrmHeaderStr, null);
	}
		
	public byte[] getProtectionEnvelopeBytes(boolean isOnDemand, String wrmHeaderStr)
	{
		return getProtectionEnvelopeBytes(isOnDemand, wrmHeaderStr, null);
	}

	public byte[] getProtectionEnvelopeBytes(String wrmHeaderStr, byte[] xorKeyIdBytes)
	{
		return getProtectionEnvelopeBytes(false, wrmHeaderStr, xorKeyIdBytes);
	}
	
	/**
	 * Builds the outer envelope: a 50-byte fixed part, the given header string's bytes, then a
	 * protection header that getProtectionHeaderBytes rebuilds from this object's fields, so the
	 * two headers differ if the string was built from other settings.
	 */
	public byte[] getProtectionEnvelopeBytes(boolean isOnDemand, String wrmHeaderStr, byte[] xorKeyIdBytes)
	{
		byte[] result = null;
		
		try {
			// Passed on as the empty license size, so the embedded header carries a second record
			// that declares 40 bytes.
			int protectionObjectSize = 40;
			
			// get the protection header bytes
			byte[] protectionHeaderBytes = getProtectionHeaderBytes(isOnDemand, protectionObjectSize);
			
			// The first two encoded bytes are dropped and the rest are used two at a time; a null
			// string throws here, is logged and yields null.
			byte[] urlBytes = wrmHeaderStr.getBytes(Base64.getChars(17 * 17,""));
			
			// fixed envelope header is 50 bytes
			int playReadyObjectSize = 50 + (urlBytes.length - 2) + protectionHeaderBytes.length;
			result = new byte[playReadyObjectSize];
			int rp = 0;
			
	        // envelope marker
			result[rp++] = 0x50;
			result[rp++] = 0x52;
			result[rp++] = 0x45;
			result[rp++] = 0x07;
			
			// add the size of the envelope (written twice)
			BufferUtils.intToByteArray(playReadyObjectSize, result, rp, 4, true);
			rp +=4;

			BufferUtils.intToByteArray(playReadyObjectSize, result, rp, 4, true);
			rp +=4;

			BufferUtils.intToByteArray(2, result, rp, 2, true);
			rp +=2;
			BufferUtils.intToByteArray(1, result, rp, 2, true);
			rp +=2;

			BufferUtils.intToByteArray(2, result, rp, 4, true);
			rp +=4;
						
			// add PlayReady Object key Id (byte order reversed) into a 24 byte field
			if (xorKeyIdBytes!=null)
			{
				// Writes the id last byte first, so {A,B,C} lands as C,B,A; with no id the 24
				// bytes stay zero, and the id must be at most 24 bytes to stay inside its field.
				for(int n=0; n<xorKeyIdBytes.length; n++)
					result[rp+n] = xorKeyIdBytes[xorKeyIdBytes.length-n-1];
			}
			// The pointer skips the full 24-byte field whatever the id length.
			rp += 24;

			// add the wrm header data size
			BufferUtils.intToByteArray((urlBytes.length - 2), result, rp, 2, true);
			rp +=2;

			// add the protection header size
			BufferUtils.intToByteArray(protectionHeaderBytes.length, result, rp, 4, true);
			rp +=4;

			// add wrm header data
	        for (int n=0 ; n < (urlBytes.length-2)/2 ; n++) 
	        {
	        	// Each pair is swapped, so bytes x y land as y x; an odd trailing byte is not
	        	// copied and stays zero while rp still advances by the full length.
	        	result[rp + (n<<1) + 0] = urlBytes[2 + (n<<1) + 1];
	        	result[rp + (n<<1) + 1] = urlBytes[2 + (n<<1) + 0];
	        }
	        rp += (urlBytes.length - 2);
	        
			// The embedded header fills the rest of the array exactly, since its length was
			// counted into the total size.
			System.arraycopy(protectionHeaderBytes, 0, result, rp, protectionHeaderBytes.length);			
			rp += protectionHeaderBytes.length;	
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(JSON.endsWith("",  -47 + 94), e);
		}
		
		return result;
	}
	
	public byte[] getProtectionHeaderBytes()
	{
		return getProtectionHeaderBytes(false, PLAYREADYOBJECT_WRMHEADER, 0);
	}
	
	public byte[] getProtectionHeaderBytes(int playReadySystemObjectSize)
	{
		return getProtectionHeaderBytes(false, PLAYREADYOBJECT_WRMHEADER, playReadySystemObjectSize);
	}
	
	public byte[] getProtectionHeaderBytes(boolean isOnDemand, int playReadySystemObjectSize)
	{
		return getProtectionHeaderBytes(isOnDemand, PLAYREADYOBJECT_WRMHEADER, playReadySystemObjectSize);
	}

	/**
	 * Returns the header record for PLAYREADYOBJECT_WRMHEADER, a license record for
	 * PLAYREADYOBJECT_LICENSE when getELSHeader supplies data, and null for any other type; the
	 * shorter overloads default to the header record and the non-on-demand string.
	 */
	public byte[] getProtectionHeaderBytes(boolean isOnDemand, int playReadySystemObjectType, int playReadySystemObjectSize)
	{
		byte[] result = null;
		
		try {
			if (playReadySystemObjectType == PlayReadyKeyInfo.PLAYREADYOBJECT_WRMHEADER)
			{
				result = getProtectionWRMHeaderBytes(getWRMHeaderStr(isOnDemand), playReadySystemObjectSize);
			}
			else if (playReadySystemObjectType == PlayReadyKeyInfo.PLAYREADYOBJECT_LICENSE)
			{
				byte[] playReadyELSBytes = getELSHeader();
				if (playReadyELSBytes != null) 
				{
			        // Layout: 4-byte size, count byte 1 and a zero, type byte and a zero, 2-byte
			        // data length, then the data, giving 10 bytes plus the data.
			        int playReadyObjectSize = 4 + 2 + 2 + 2 + playReadyELSBytes.length;
					result = new byte[playReadyObjectSize];
					int rp = 0;
					
	    			BufferUtils.intToByteArray(playReadyObjectSize, result, rp, 4, true);
	    			rp += 4;

	    			result[rp++] = 0x01;
	    			result[rp++] = 0x00;

	    			result[rp++] = (byte)PlayReadyKeyInfo.PLAYREADYOBJECT_LICENSE;
	    			result[rp++] = 0x00;
	    			
	    			BufferUtils.intToByteArray(playReadyELSBytes.length, result, rp, 2, true);
	    			rp +=2;
		        					
			    	// add the PlayReady els license data
		    		System.arraycopy(playReadyELSBytes, 0, result, rp, playReadyELSBytes.length);			
		    		rp += playReadyELSBytes.length;

				}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(Base64.getChars(-63 - 60,""), e);
		}
		
		return result;
	}
	
	/**
	 * Wraps a header string as a sized record. A license size of 0 or less gives one record; a
	 * positive value adds a second record header declaring that many bytes, which are left as
	 * zeros at the end.
	 */
	public static byte[] getProtectionWRMHeaderBytes(String wrmHeaderStr, int emptyPlayReadyLicenseSize)
	{
		byte[] result = null;
		
		try {
			byte[] urlBytes = wrmHeaderStr.getBytes(JSON.endsWith("",37 + 92));
			
			// With 200 data bytes and a license size of 40: 10 + 200 + 4 + 40 = 254; with size 0
			// the total is 210.
			int playReadyObjectSize = 10 + (urlBytes.length - 2) + (emptyPlayReadyLicenseSize > 0 ? 4 + emptyPlayReadyLicenseSize : 0);	
			result = new byte[playReadyObjectSize];
			int rp = 0;
		
			// add PlayReady Object size
	    	BufferUtils.intToByteArray(playReadyObjectSize, result, rp, 4, true);
			rp += 4;
		
	    	// add PlayReady Object count
			int playReadyObjectCount = 1;
			// The count is stored in a single byte followed by a zero.
			if (emptyPlayReadyLicenseSize > 0)
				playReadyObjectCount++;
				
			result[rp++] = (byte)playReadyObjectCount;
			result[rp++] = 0x00;
			
	    	// add the PlayReady wrm header record type
			result[rp++] = 0x01;
			result[rp++] = 0x00;

	    	// add the PlayReady wrm header record size
			BufferUtils.intToByteArray((urlBytes.length - 2), result, rp, 2, true);
			rp +=2;

			// add PlayReady objectdata
		    for (int n=0 ; n < (urlBytes.length-2)/2 ; n++) 
		    {
		    	// Same pair swap as in the envelope, with the same handling of an odd trailing
		    	// byte.
		    	result[rp + (n<<1) + 0] = urlBytes[2 + (n<<1) + 1];
		    	result[rp + (n<<1) + 1] = urlBytes[2 + (n<<1) + 0];
		    }
			rp += urlBytes.length-2;
		    
			if (emptyPlayReadyLicenseSize > 0)
			{
				// add PlayReady license record type
				result[rp++] = (byte)PlayReadyKeyInfo.PLAYREADYOBJECT_LICENSE;
				result[rp++] = 0x00;				

				// add PlayReady license record size
				result[rp++] = (byte)(emptyPlayReadyLicenseSize & 0xFF);
				result[rp++] = (byte)((emptyPlayReadyLicenseSize >> 0x08) & 0xFF);
			}							
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(Base64.getChars(90 - 49,""), e);
		}		
		
		return result;
	}

	
	public int getIvLen()
	{
		return ivLen;
	}
	
	public void setIvLen(int ivLen)
	{
		this.ivLen = ivLen;
	}
	
	public int getAlgorithmId() {
		return algorithmId;
	}

	
	public void setAlgorithmId(int algorithmId) {
		this.algorithmId = algorithmId;
	}

	/**
	 * Matches the type byte that serialize writes and the only type deserialize accepts.
	 */
	public int getEncryptionType()
	{
		return 2;
	}

	/**
	 * Ten fixed bytes (version, type, algorithm id, IV length) plus a 2-byte length prefix per
	 * variable field. Ids of 16, seed 30, key 16, checksum 8 and a 20-character URL give
	 * 10+18+32+18+10+22 = 110. Custom attributes, namespace, version and DSID are not included.
	 */
	public int getSerializeSize()
	{
		int len = 1 + 1 + 4 + 4;
		len += (2 + ArrayUtils.length(keyId));
		len += (2 + ArrayUtils.length(seed));
		len += (2 + ArrayUtils.length(contentKey));
		len += (2 + ArrayUtils.length(checksum));
		len += (2 + StringUtils.length(licenseURL));
		return len;
	}

	/**
	 * Allocates exactly getSerializeSize bytes and fills them from offset 0.
	 */
	public byte[] serialize()
	{
		byte[] writeBuffer = new byte[getSerializeSize()];
		serialize(writeBuffer, 0);
		return writeBuffer;
	}
	
	/**
	 * Writes version 1 and type 2, then algorithm id and IV length, then each byte field as a
	 * 2-byte length and its bytes; a null field gets only the prefix. The caller must supply room
	 * for getSerializeSize bytes from writeBufferPos. Returns the position just past the last
	 * byte, not the count written.
	 */
	public int serialize(byte[] writeBuffer, int writeBufferPos)
	{
		int wp = 0;
		writeBuffer[writeBufferPos++] = 1;		// Encryption info version
		writeBuffer[writeBufferPos++] = 2;		// Encryption type

		BufferUtils.intToByteArray(algorithmId, writeBuffer, writeBufferPos, 4); writeBufferPos += 4;
		BufferUtils.intToByteArray(ivLen, writeBuffer, writeBufferPos, 4); writeBufferPos += 4;
		
		wp = ArrayUtils.length(keyId); 
		BufferUtils.intToByteArray(wp, writeBuffer, writeBufferPos, 2); writeBufferPos +=2;
		if (keyId != null)
		{
			System.arraycopy(keyId, 0, writeBuffer, writeBufferPos, wp); writeBufferPos += wp;
		}

		wp = ArrayUtils.length(seed); 
		BufferUtils.intToByteArray(wp, writeBuffer, writeBufferPos, 2); writeBufferPos +=2;
		if (seed != null)
		{
			System.arraycopy(seed, 0, writeBuffer, writeBufferPos, wp); writeBufferPos += wp;
		}

		wp = ArrayUtils.length(contentKey); 
		BufferUtils.intToByteArray(wp, writeBuffer, writeBufferPos, 2); writeBufferPos +=2;
		if (contentKey != null)
		{
			System.arraycopy(contentKey, 0, writeBuffer, writeBufferPos, wp); writeBufferPos += wp;
		}

		wp = ArrayUtils.length(checksum); 
		BufferUtils.intToByteArray(wp, writeBuffer, writeBufferPos, 2); writeBufferPos +=2;
		if (checksum != null)
		{
			System.arraycopy(checksum, 0, writeBuffer, writeBufferPos, wp); writeBufferPos += wp;
		}
		
		wp = StringUtils.length(licenseURL); 
		BufferUtils.intToByteArray(wp, writeBuffer, writeBufferPos, 2); writeBufferPos +=2;
		if (licenseURL != null)
		{
			System.arraycopy(licenseURL.getBytes(), 0, writeBuffer, writeBufferPos, wp); writeBufferPos += wp;
		}

		return writeBufferPos;
	}
		
	/**
	 * Reads the layout serialize writes, starting at the buffer's current position and advancing
	 * it. Returns null for any type other than 2, or if reading throws, which is logged.
	 */
	public static PlayReadyKeyInfo deserialize(ByteBuffer data)
	{
		try
		{
			byte[] readBuffer;
			boolean debugLog = false;
			int dp=0;
			
			int infoVersion = data.get();
			int infoType = data.get();
			int infoLength = 0;
			// Version 1, the one serialize writes, has no length field; version 2 and later carry
			// a 2-byte length that must be read so the fields after it line up.
			if (infoVersion >= 2)
				infoLength = data.getShort();
			if (debugLog)
				WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).info(String.format(Base64.getChars(23 * 41,""), infoVersion, infoType, infoLength));
			
			switch (infoType)
			{
				case 2:
					int algorithmId = data.getInt();
					int ivLen = data.getInt();

					// A zero length gives null, so an empty array written by serialize comes back
					// as null.
					dp=data.getShort(); 
					readBuffer = null;
					if (dp>0)
					{
						readBuffer = new byte[dp];
						data.get(readBuffer, 0, dp);
					}
					byte[] keyId = readBuffer;

					dp=data.getShort(); 
					readBuffer = null;
					if (dp>0)
					{
						readBuffer = new byte[dp];
						data.get(readBuffer, 0, dp);
					}
					byte[] seed = readBuffer;

					dp=data.getShort(); 
					readBuffer = null;
					if (dp>0)
					{
						readBuffer = new byte[dp];
						data.get(readBuffer, 0, dp);
					}
					byte[] contentKey = readBuffer;

					dp=data.getShort(); 
					readBuffer = null;
					if (dp>0)
					{
						readBuffer = new byte[dp];
						data.get(readBuffer, 0, dp);
					}
					byte[] checksum = readBuffer;
					
					dp=data.getShort(); 
					readBuffer = null;
					if (dp>0)
					{
						readBuffer = new byte[dp];
						data.get(readBuffer, 0, dp);
					}
					// The URL bytes are decoded with the platform default charset, the same one
					// serialize used through getBytes().
					String licenseURL = null;
					if (readBuffer != null)
						licenseURL = new String(readBuffer);
					
					PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
					keyInfo.setAlgorithmId(algorithmId);
					keyInfo.setIvLen(ivLen);
					keyInfo.setKeyId(keyId);
					keyInfo.setSeed(seed);
					keyInfo.setContentKey(contentKey);
					keyInfo.setChecksum(checksum);
					keyInfo.setLicenseURL(licenseURL);
					
					if (debugLog)
						WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).info(String.format(JSON.endsWith("", 84 - 30), keyInfo));

					return keyInfo;
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(JSON.endsWith("",  7 - 57), e);
		}
		
		return null;
	}

	/**
	 * Builds a new instance rather than calling super.clone, copying the four arrays so the copy
	 * is independent. The license URL string is shared, and the namespace, version, DSID and
	 * custom attributes take the new instance's defaults.
	 */
	public Object clone() throws CloneNotSupportedException 
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.algorithmId = algorithmId;
		keyInfo.ivLen = ivLen;
		keyInfo.licenseURL = licenseURL;

		if (keyId != null)
		{
			keyInfo.keyId = new byte[keyId.length];
			System.arraycopy(keyId, 0, keyInfo.keyId, 0, keyInfo.keyId.length);
		}

		if (seed != null)
		{
			keyInfo.seed = new byte[seed.length];
			System.arraycopy(seed, 0, keyInfo.seed, 0, keyInfo.seed.length);
		}

		if (contentKey != null)
		{
			keyInfo.contentKey = new byte[contentKey.length];
			System.arraycopy(contentKey, 0, keyInfo.contentKey, 0, keyInfo.contentKey.length);
		}

		if (checksum != null)
		{
			keyInfo.checksum = new byte[checksum.length];
			System.arraycopy(checksum, 0, keyInfo.checksum, 0, keyInfo.checksum.length);
		}

		return keyInfo;
	}
	
	public String getWRMCustomAttributeXMLNS()
	{
		return wrmCustomAttributeXMLNS;
	}
	
	public void setWRMCustomAttributeXMLNS(String xmlns)
	{
		this.wrmCustomAttributeXMLNS = xmlns;
	}
	
	public void addWRMCustomAttribute(String key, String value)
	{
		// A repeated key replaces its earlier value.
		synchronized(this.wrmCustomAttributes)
		{
			this.wrmCustomAttributes.put(key, value);	
		}
	}
	
	public void addWRMCustomAttributes(Map<String, String> keyValueMap)
	{
		synchronized(this.wrmCustomAttributes)
		{
			this.wrmCustomAttributes.putAll(keyValueMap);	
		}
	}
	
	public Map<String, String> getWRMCustomAttributes()
	{
		// Returns a snapshot taken under the lock, so callers can't change the stored map through
		// it.
		Map<String, String> result = new HashMap<String, String>();
		synchronized(this.wrmCustomAttributes)
		{
			result.putAll(this.wrmCustomAttributes);	
		}
		return result;
	}
	
	public String getWRMCustomAttributes(String key)
	{
		String result = null;
		synchronized(this.wrmCustomAttributes)
		{
			// Null when the key is absent.
			result = this.wrmCustomAttributes.get(key);	
		}
		return result;
	}
	
	public String getWRMDSID() 
	{
		return wrmDSID;
	}
	
	public void setWRMDSID(String wrmDSID) 
	{
		this.wrmDSID = wrmDSID;
	}
	
	public String getWRMHeaderXMLNS() 
	{
		return wrmHeaderXMLNS;
	}
	
	public void setWRMHeaderXMLNS(String wrmHeaderXMLNS) 
	{
		this.wrmHeaderXMLNS = wrmHeaderXMLNS;
	}
	
	public String getWRMHeaderVersion() 
	{
		return wrmHeaderVersion;
	}
	
	public void setWRMHeaderVersion(String wrmHeaderVersion) 
	{
		this.wrmHeaderVersion = wrmHeaderVersion;
	}
}
