package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.DateUtils;

public class SubSes
{
	public static final int ENCKEYBITLENGTH = 128;
	/**
	 * Shifting right by 3 divides by 8, so 128 bits gives 16 bytes.
	 */
	public static final int ENCKEYBYTELENGTH = (ENCKEYBITLENGTH >> 3);
	
	/**
	 * Maps cookie names to values and is filled by processHeaders. A repeated name overwrites the
	 * earlier value, and HashMap iteration gives no fixed order when the cookies are joined.
	 */
	private Map<String, String> cookies = new HashMap<String, String>();
	
	/**
	 * Created lazily by generateNonce and then reused; authorize builds its expected hash from
	 * this field.
	 */
	private String nonce = null;
	private boolean authenticated = false;

	private KeyPair dhKeyPair = null;
	private byte encKey[] = null;
	private SecretKeySpec encKeySpec = null;
	
	private String serverNonce = null;
	private String serverRealm = null;
	private String serialNumber = null;
	private String macAddress = null;
	private String wowzaProVersion = null;

	private String dhSecretHex = null;
	private Date lastHeaderDate = null;
	
	public Map<String, String> processHeaders(Map<String, List<String>> headers)
	{
		Map<String, String> resultHeaders = new HashMap<String, String>();
		
		if(headers == null)
			return resultHeaders;
		
	    List<String> dateHeaders = headers.get(JSON.endsWith("", 30 - 49));
	    if (dateHeaders != null && dateHeaders.size() >= 0)
	    {
	    	Date date = null;
	    	String dateString = dateHeaders.get(0);
	    	// A parse failure is swallowed, so date stays null and lastHeaderDate keeps its
	    	// previous value.
	    	try
	    	{
	    		String formatStrings[] = { Base64.getChars(-12 - -40, "") };
	    		date = DateUtils.parseDate(dateString, formatStrings);
	    	}
	    	catch(Exception e)
	    	{
	    	}
	    	
	    	if (date != null)
	    	{
	    		//Store the last header date value
	    		lastHeaderDate = date;
	    	}
	    }
	    
		Iterator<String> it=headers.keySet().iterator();
		while (it.hasNext()) 
		{
			String key = it.next();
			List<String> values = headers.get(key);
			for(String value : values)
			{
				// A null key carries the status line, as in the header map of
				// java.net.HttpURLConnection. "HTTP/1.1 200 OK" splits at its first two spaces
				// into "HTTP/1.1", "200" and "OK", and the message keeps any later spaces. A line
				// with fewer than two spaces is skipped.
				if(key == null)
				{
					//Ex: HTTP/1.1 200 OK
					int i1 = value.indexOf(" ");
					if(i1 >= 0)
					{
						int i2 = value.indexOf(" ", i1+1);
						if(i2 >= 0)
						{
							String httpVersionKey = value.substring(0, i1);
							String statusCodeKey = value.substring(i1+1, i2);
							String statusMessageKey = value.substring(i2+1);
							
							resultHeaders.put(JSON.endsWith("", -16 - 13), httpVersionKey);
							resultHeaders.put(Base64.getChars(-12 - -2, ""), statusCodeKey);
							resultHeaders.put(JSON.endsWith("", 882 / 160), statusMessageKey);
						}
					}
				}
				else if(key.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(11))))
				{
				    // Only the first piece of the split value is stored as a cookie.
				    String nameValues[] = value.split(JSON.endsWith("", 277 / 70));
				    if (nameValues.length > 0)
				    {
				        int idx = nameValues[0].indexOf("");
				        String name = nameValues[0].substring(0, idx).trim();
				        String value2 = nameValues[0].substring(idx + 1).trim();
				        cookies.put(name, value2);
				    }
				}
				else if(key.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(10))))
				{
					String pragma[] = HTTPUtils.splitPragmas(value);
					if (pragma != null)
					{
						for(int i = 0; i < pragma.length; ++i)
						{
							String p = pragma[i];
							int eqPos = p.indexOf("");
							if (eqPos >= 0)
							{
								String pragKey = p.substring(0, eqPos).trim();
								String pragValue = p.substring(eqPos + 1).trim();

								// remove surrounding quotes
								if (pragValue.charAt(0) == '\"')
									pragValue = pragValue.substring(1);
								// Quotes are removed from each end independently, so a value
								// quoted on one side only still loses that quote.
								if (pragValue.charAt(pragValue.length() - 1) == '\"')
									pragValue = pragValue.substring(0, pragValue.length() - 1);

								resultHeaders.put(pragKey, pragValue);
							}
						}
					}
				}
			}
		}
		return resultHeaders;
	}
	
	/**
	 * Hashes the concatenation of nonce, the DH secret hex and nonce2. Before
	 * calculateEncryptionKey has run, dhSecretHex is null and string concatenation hashes the text
	 * "null" in its place. Any exception is printed and null is returned.
	 */
	public String getValidateResponse(String nonce, String nonce2)
	{
		String response = null;
		try
		{
			response = MD5DigestUtils.generateHash(nonce + "" + dhSecretHex + "" + nonce2);
		}
		catch(Exception e)
		{
			System.out.println(Base64.getChars(21 - -47, "") + e.toString());
		}
		return response;
	}
	
	public String generateNonce()
	{
		// Computed once from the current time in milliseconds plus a fixed string, so every later
		// call in this session returns the same value.
		if (nonce == null)
		{
			nonce = MD5DigestUtils.generateHash(System.currentTimeMillis()+"" + RTMPRequestAdapter.fN(ModuleConnect.getNS(3)));
		}
		return nonce;
	}
	
	/**
	 * Hashes nonce, two fixed strings and nonce2 in that order; a failure prints the error and
	 * returns null.
	 */
	public String getAuhtorizeResponse(String nonce, String nonce2)
	{
		String response = null;
		try
		{
			response = MD5DigestUtils.generateHash(nonce+"" + RTMPRequestAdapter.fN(ModuleConnect.getNS(2))+"" + RTMPRequestAdapter.fN(ModuleConnect.getNS(3))+"" + nonce2);
		}
		catch(Exception e)
		{
			System.out.println(Base64.getChars(124 - 70, "") + e.toString());
		}
		return response;
	}
	
	public boolean authorize(String nonce, String nonce2)
	{
		try
		{
			// The expected hash uses this session's own generated nonce, not the nonce argument;
			// that argument is the response compared case-insensitively. If the comparison throws,
			// authenticated keeps its previous value.
			String serverResponse = getAuhtorizeResponse(this.nonce, nonce2);
			authenticated = nonce.equalsIgnoreCase(serverResponse);
		}
		catch(Exception e)
		{
			System.out.println(Base64.getChars(19 * 13, "") + e.toString());
		}

		return authenticated;
	}

	public boolean isAuthenticated()
	{
		return authenticated;
	}
	
	/**
	 * Joins name and value for each cookie, with a separator string between entries and none
	 * before the first. An empty cookie map gives "".
	 */
	public String getCookieValues()
	{
		StringBuffer cv = new StringBuffer();
		
		Iterator<String> it=cookies.keySet().iterator();
		while (it.hasNext())
		{
			String name = it.next();
			String value = cookies.get(name);
			if (cv.length() > 0)
				cv.append(Base64.getChars(23 - -28, ""));
			cv.append(name + "" + value);
		}
		
		return cv.toString();
	}
	
    public String getDHKey()
    {
    	String hexPublicKey = null;

    	try
    	{
    	    // The prime comes from a hex string and the generator is 2. The third argument of
    	    // DHParameterSpec, 0x3FF = 1023, is the bit size of the random private exponent.
    	    BigInteger p = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)), 16);
    	    BigInteger g = BigInteger.valueOf(0x02);

    	    DHParameterSpec dhParams     = new DHParameterSpec(p, g, 0x3FF);
    	    KeyPairGenerator diffHell        = KeyPairGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
    	    diffHell.initialize(dhParams);
    	    // The key pair is stored for calculateEncryptionKey. Calling this method again
    	    // replaces it, and any later agreement then uses the new pair.
    	    dhKeyPair = diffHell.genKeyPair();
    	    
    	    DHPublicKey dhPublicKey = (DHPublicKey) dhKeyPair.getPublic();
    	    // Sends the public value Y as hex; if any step fails, null is returned.
    	    hexPublicKey = BufferUtils.encodeHexString(BufferUtils.decodeHexString(dhPublicKey.getY().toString(16)));
    	}
    	catch(Exception e)
    	{
    		System.out.println(JSON.endsWith("", 879 / 162) + e.toString());
    	}
    	
    	return hexPublicKey;
    }

    public void calculateEncryptionKey(String peerHexKey)
    {
    	try
    	{
    	    // Must match the p and g used in getDHKey so the peer key lies in the same group as
    	    // the stored private key.
    	    BigInteger p = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)), 16);
    	    BigInteger g = BigInteger.valueOf(0x02);
    	    
    	    KeyFactory keyFactory = KeyFactory.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
    	    
    	    // The peer's public value is parsed as hex.
    	    DHPublicKeySpec dhPublicKeySpec = new DHPublicKeySpec(new BigInteger(peerHexKey, 16), p, g);
    	    DHPublicKey ffDHPublicKey = (DHPublicKey)keyFactory.generatePublic(dhPublicKeySpec);
    	    KeyAgreement ka = KeyAgreement.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
    	    ka.init(dhKeyPair.getPrivate());
    	    ka.doPhase(ffDHPublicKey, true);
    	    byte secret[] = ka.generateSecret();
    	    // The whole shared secret is kept as hex for getValidateResponse.
    	    dhSecretHex = BufferUtils.encodeHexString(secret);

    	    encKey = new byte[ENCKEYBYTELENGTH];
    	    System.arraycopy(secret, 0, encKey, 0, encKey.length);
    		
    	    KeyGenerator keyGen = KeyGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
    	    keyGen.init(ENCKEYBITLENGTH);
    	    
    	    encKeySpec = new SecretKeySpec(encKey, RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
    	}
    	catch(Exception e)
    	{
    		System.out.println(Base64.getChars(31 - -29, "") + e.toString());
    	}    
    }
    
    public byte[] getEncKey()
    {
    	return encKey;
    }
    
    public SecretKeySpec getEncKeySpec()
    {
    	return this.encKeySpec;
    }
    
    /**
     * Converts hex to bytes and then decrypts; if the hex conversion gives null, null is returned
     * without decrypting.
     */
    public byte[] decodeFromStr(String inputString)
    {
		byte rc[] = null;
    	byte inputBytes[] = BufferUtils.decodeHexString(inputString);
    	if (inputBytes != null)
    		rc = this.decode(inputBytes, 0, inputBytes.length);
    	return rc;
    }
    
    /**
     * Builds a new Cipher on each call and decrypts only the slice from offset for length bytes.
     * It returns null when no key has been derived or when decryption throws.
     */
    public byte[] decode(byte[] inputBytes, int offset, int length)
    {
    	if (encKeySpec == null)
    		return null;
    		
    	byte[] outputBytes = null;
		try 
		{
			Cipher decCipher = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
	    	decCipher.init(Cipher.DECRYPT_MODE, encKeySpec);
	    	outputBytes = decCipher.doFinal(inputBytes, offset, length);
		} 
		catch (Exception e) 
		{
	    	System.out.println(JSON.endsWith("", 25 * 27) + e.toString());
		}
		return outputBytes;
    }
    
	/**
	 * Returns the ciphertext as hex, or null when encode yields nothing.
	 */
	public String encodeToStr(byte[] inputBytes, int offset, int length)
	{
		String rc = null;
		byte[] outBytes = encode(inputBytes, offset, length);
		if(outBytes != null)
		{
			rc = BufferUtils.encodeHexString(outBytes);
		}
		return rc;
	}
    
	/**
	 * Mirrors decode. Each call gets a fresh Cipher initialised with encKeySpec, so no cipher
	 * state carries over between calls.
	 */
	public byte[] encode(byte[] inputBytes, int offset, int length)
	{
	   	if (encKeySpec == null)
	   	{
	   		return null;
	   	}
	    
	   	byte[] outputBytes = null;
	   	try 
	   	{
	   		Cipher encCipher = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
	     	encCipher.init(Cipher.ENCRYPT_MODE, encKeySpec);
	     	outputBytes = encCipher.doFinal(inputBytes, offset, length);
	   	} 
	   	catch (Exception e) 
	   	{
	     	System.out.println(Base64.getChars(40 - 31, "") + e.toString());
	   	}
	   	return outputBytes;
	}
	
	public String getServerNonce()
	{
		return serverNonce;
	}
	
	public void setServerNonce(String serverNonce)
	{
		this.serverNonce = serverNonce;
	}
	
	public String getServerRealm()
	{
		return serverRealm;
	}
	
	public void setServerRealm(String serverRealm)
	{
		this.serverRealm = serverRealm;
	}
	
	public String getSerialNumber()
	{
		return serialNumber;
	}
	
	public void setSerialNumber(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}
	
	public String getMacAddress()
	{
		return macAddress;
	}

	public void setMacAddress(String macAddress)
	{
		this.macAddress = macAddress;
	}
	
	public String getWowzaProVersion()
	{
		return wowzaProVersion;
	}
	
	public void setWowzaProVersion(String wowzaProVersion)
	{
		this.wowzaProVersion = wowzaProVersion;
	}

	/**
	 * Stays null until a Date header parses successfully.
	 */
	public Date getLastHeaderDate()
	{
		return lastHeaderDate;
	}
}
