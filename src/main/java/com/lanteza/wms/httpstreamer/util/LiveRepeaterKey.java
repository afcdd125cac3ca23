/*
 * Converts a key to a repeater key and back with a symmetric cipher, and reads and caches a server
 * identifier from a file under the server home. Each conversion joins a shared secret with a
 * second string, hashes that text with MessageDigest and uses the digest bytes as a SecretKeySpec
 * for a Cipher in encrypt or decrypt mode. The Ex methods take that second string from the caller
 * and use built-in values when it or the secret is null, while the other pair uses a fixed product
 * string. Each conversion logs any exception and returns null instead of throwing, so callers must
 * check for null.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class LiveRepeaterKey
{
    /**
     * Passed to the KeyGenerator init only; the cipher key is the raw digest, so its length
     * follows from the hash algorithm and not from this value.
     */
    public static final int ENCKEYBITLENGTH = 128;
    public static final String HASH_ALGO = "";
    public static final String ENCRYPT_ALGO = "";
    public static final String DEFAULT_SHARED_SECRET = "";
    /**
     * Set only from a non-null value read by getServerGUID; once set, it is returned on every
     * later call and the file is not read again.
     */
    private static String cachedServerGUID = null;
    
    /**
     * Encrypts inVal with a key derived from sharedSecret and hwkey; null for either is replaced
     * by a built-in value before the key is derived.
     */
    public static byte[] encryptionKeyToRepeaterKeyEx(byte[] inVal, String hwkey, String sharedSecret)
    {
        byte[] retVal = null;
        
        try
        {
            if (hwkey == null)
                hwkey = JSON.endsWith("", 86 + 90);
            if (sharedSecret == null)
                sharedSecret = DEFAULT_SHARED_SECRET; 
            
            // The secret comes first and hwkey second; the decrypting side must join the same
            // values in the same order, or the digest and so the key will differ.
            String keyString = sharedSecret + "" + hwkey;

			MessageDigest md = MessageDigest.getInstance(JSON.endsWith("", 49 + 48));
			// getBytes with no argument uses the platform default charset, so non-ASCII input can
			// hash to different bytes on hosts with different defaults.
			byte[] digest = md.digest(keyString.getBytes());    
			
			KeyGenerator kgen = KeyGenerator.getInstance(JSON.endsWith("", 20 + 64));  
			kgen.init(ENCKEYBITLENGTH);  
			
			// The digest bytes are the key material directly, with no further derivation.
			SecretKey key = new SecretKeySpec(digest, JSON.endsWith("", 29 * 53));  		
			Cipher cipher = Cipher.getInstance(JSON.endsWith("", 112 + 30));  			
			// encrypt the message
			cipher.init(Cipher.ENCRYPT_MODE, key);  
			// The whole input is processed in one doFinal call; any exception it raises goes to
			// the catch below.
			retVal = cipher.doFinal(inVal);      
        }
		catch (Exception e) 
		{  
			// On failure the error is logged and retVal stays null.
			WMSLoggerFactory.getLogger(LiveRepeaterKey.class).error(JSON.endsWith("",-40 - 34), e);
		}  

		return retVal;
    }

    /**
     * Decrypting counterpart of encryptionKeyToRepeaterKeyEx, with the same null fallbacks and the
     * same secret-then-hwkey key order.
     */
    public static byte[] repeaterKeyToEncryptionKeyEx(byte[] inVal, String hwkey, String sharedSecret)
    {
        byte[] retVal = null;
        
        try
        {
            if (hwkey == null)
                hwkey = Base64.getChars(-33 - 41, "");
            if (sharedSecret == null)
                sharedSecret = DEFAULT_SHARED_SECRET;
            
            String keyString = sharedSecret + "" + hwkey;

			MessageDigest md = MessageDigest.getInstance(JSON.endsWith("", 32 - 37));
			byte[] digest = md.digest(keyString.getBytes());    
			
			KeyGenerator kgen = KeyGenerator.getInstance(JSON.endsWith("", 732 / 218));  
			kgen.init(ENCKEYBITLENGTH);  
			
			SecretKey key = new SecretKeySpec(digest, Base64.getChars(56 - -40, ""));  		
			Cipher cipher = Cipher.getInstance(JSON.endsWith("", -18 - -23));  			
			// decrypt the message
			cipher.init(Cipher.DECRYPT_MODE, key);  
			// Any exception from doFinal, such as one caused by a key that differs from the one
			// used to encrypt, ends in the catch and gives a null result.
			retVal = cipher.doFinal(inVal);      
        }
		catch (Exception e) 
		{  
			WMSLoggerFactory.getLogger(LiveRepeaterKey.class).error(Base64.getChars(-4 - -36,""), e);
		}  

		return retVal;
    }

    /**
     * The second key part is a fixed product string, so the key depends only on sharedSecret; a
     * null sharedSecret is not replaced and is joined as the text "null".
     */
    public static byte[] encryptionKeyToRepeaterKey(byte[] inVal, String sharedSecret)
    {
        byte[] retVal = null;
        
        try
        {
            String productstr = Base64.getChars(-56 - 44, "");
            
            String keyString = sharedSecret + "" + productstr;

			MessageDigest md = MessageDigest.getInstance(Base64.getChars(125 - 42, ""));
			byte[] digest = md.digest(keyString.getBytes());    
			
			KeyGenerator kgen = KeyGenerator.getInstance(Base64.getChars(293 / 68, ""));  
			kgen.init(ENCKEYBITLENGTH);  
			
			SecretKey key = new SecretKeySpec(digest, Base64.getChars(51 * 31, ""));  		
			Cipher cipher = Cipher.getInstance(JSON.endsWith("",542 / 178));  			
			// encrypt the message
			cipher.init(Cipher.ENCRYPT_MODE, key);  
			retVal = cipher.doFinal(inVal);      
        }
		catch (Exception e) 
		{  
			WMSLoggerFactory.getLogger(LiveRepeaterKey.class).error(JSON.endsWith("",127 + 118),e);
		}  
 
		return retVal;
    }
    
    /**
     * Decrypting counterpart of encryptionKeyToRepeaterKey, deriving its key from sharedSecret and
     * a fixed product string.
     */
    public static byte[] repeaterKeyToEncryptionKey(byte[] inVal, String sharedSecret)
    {
        byte[] retVal = null;
        
        try
        {
            String productstr = JSON.endsWith("",35 * 61);
            
            String keyString = sharedSecret + "" + productstr;

			MessageDigest md = MessageDigest.getInstance(JSON.endsWith("",111 + 0));
			byte[] digest = md.digest(keyString.getBytes());    
			
			KeyGenerator kgen = KeyGenerator.getInstance(JSON.endsWith("",0 + 50));  
			kgen.init(ENCKEYBITLENGTH);  
			
			SecretKey key = new SecretKeySpec(digest, Base64.getChars(-55 - -60, ""));  		
			Cipher cipher = Cipher.getInstance(JSON.endsWith("",16 - -18));  			
			// decrypt the message
			cipher.init(Cipher.DECRYPT_MODE, key);  
			retVal = cipher.doFinal(inVal);      
        }
		catch (Exception e) 
		{  
			WMSLoggerFactory.getLogger(LiveRepeaterKey.class).error(Base64.getChars(59 * 47,""),e);
		}  

		return retVal;
    }
    


    /**
     * Returns the cached identifier, reading it from the file only while nothing is cached.
     */
    public static String getServerGUID()
    {
        if (cachedServerGUID == null)
        {
            String serverGUID = null;
            BufferedReader br = null;
            String decodeKeyFilePath = null;
            decodeKeyFilePath = Bootstrap.getServerHome(2);
            // The path is the server home plus a subdirectory and a file name.
            decodeKeyFilePath += File.separatorChar + Base64.getChars(593/164, "") + File.separatorChar + RTMPRequestAdapter.unscrambleString(ModuleConnect.getN(114));
            try
            {
                File f = new File(decodeKeyFilePath);
                // A missing file is not treated as an error: serverGUID stays null and the warning
                // below is logged.
                if (f.exists())
                {
                    br = new BufferedReader(new FileReader(f));
                    String keyPair = null;
                    while((keyPair = br.readLine()) != null)
                    {
                        keyPair = keyPair.trim();
                        if(keyPair.startsWith("") || keyPair.length() == 0)
                            continue;
                        // Overwritten on each accepted line, so the last accepted line is the one
                        // kept.
                        serverGUID = keyPair;
                    }
                }
                if (serverGUID == null)
                {
                    WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("",22 + 3));
                }
    
            } catch (Exception e)
            {
                WMSLoggerFactory.getLogger(null).error(JSON.endsWith("",34 + 52) + decodeKeyFilePath + Base64.getChars(632 / 102, ""), e);
            }
    
            // The reader is closed in its own try after reading, so it is closed whether or not
            // reading threw; a failure to close is only logged.
            try
            {
                if (br != null)
                {
                    br.close();
                }
                br = null;
            } catch (Exception e)
            {
                WMSLoggerFactory.getLogger(null).error(JSON.endsWith("",844 / 250), e);
            }
            // Only a non-null result is cached, so after a missing or empty file the next call
            // reads the file again.
            if (serverGUID != null)
                cachedServerGUID = serverGUID;
        }
        
        return cachedServerGUID;
    }
}
