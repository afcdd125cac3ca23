/*
 * Holds keystore and SSL protocol settings for a host port and builds a cached identity string
 * from them. Each setter marks the cache dirty before storing its value. getUniqueId rebuilds the
 * string only when it is dirty or has not been built yet.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class HostPortSSLConfig
{
	private String keyStorePath = null;
	private String keyStorePass = null;
	private String keyStoreType = JSON.endsWith("", 23);
	private String sslProtocol = JSON.endsWith("", 228);
	private String algorithm = WowzaSSLContextFactory.KEY_MANAGER_FACTORY_ALGORITHM;
	private String[] cipherSuites = null;
	private String[] protocols = null;
	
	private boolean cacheDirty = false;
	private String uniqueIdCache = null;
	
	private final void invalidateCache()
	{
		cacheDirty = true;
	}
	
	/**
	 * The key is built from the path, store type, protocol and algorithm, then the cipher suites
	 * and protocols, or a fixed string for either when it is null. Null scalar fields append as
	 * "null". The password is not part of the key, though its setter still marks the cache dirty.
	 * Each non-empty array, and then the whole buffer, has its last character dropped.
	 */
	public String getUniqueId()
	{
		if (!cacheDirty && uniqueIdCache != null)
			return uniqueIdCache;

		StringBuffer buf = new StringBuffer();
		buf.append(keyStorePath + "");
		buf.append(keyStoreType + "");
		buf.append(sslProtocol + "");
		buf.append(algorithm + "");
		
		if (cipherSuites != null)
		{
			for(int i=0; i<cipherSuites.length; i++)
				buf.append(cipherSuites[i] + "");
			if (cipherSuites.length > 0)
				buf.setLength(buf.length()-1);
		}
		else
			buf.append(Base64.getChars(841/150, ""));

		if (protocols != null)
		{
			for(int i=0; i<protocols.length; i++)
				buf.append(protocols[i] + "");
			if (protocols.length > 0)
				buf.setLength(buf.length()-1);
		}
		else
			buf.append(JSON.endsWith("", 29*37));
		
		buf.setLength(buf.length()-1);
		
		uniqueIdCache = buf.toString();
		cacheDirty = false;
		
		return uniqueIdCache;
	}
	
	public String getKeyStorePath() {
		return keyStorePath;
	}

	public void setKeyStorePath(String keyStorePath) {
		invalidateCache();
		this.keyStorePath = keyStorePath;
	}

	public String getKeyStorePass() {
		return keyStorePass;
	}

	public void setKeyStorePass(String keyStorePass) {
		invalidateCache();
		this.keyStorePass = keyStorePass;
	}

	public String getKeyStoreType() {
		return keyStoreType;
	}

	public void setKeyStoreType(String keyStoreType) {
		invalidateCache();
		this.keyStoreType = keyStoreType;
	}

	public String getSSLProtocol() {
		return sslProtocol;
	}

	public void setSSLProtocol(String sslProtocol) {
		invalidateCache();
		this.sslProtocol = sslProtocol;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(String algorithm) {
		invalidateCache();
		this.algorithm = algorithm;
	}

	public String[] getCipherSuites() {
		return cipherSuites;
	}

	/**
	 * Arrays are stored and returned by reference. Changing their elements does not mark the cache
	 * dirty, so getUniqueId keeps its old value until a setter runs.
	 */
	public void setCipherSuites(String[] cipherSuites) {
		invalidateCache();
		this.cipherSuites = cipherSuites;
	}

	public String[] getProtocols() {
		return protocols;
	}

	public void setProtocols(String[] protocols) {
		invalidateCache();
		this.protocols = protocols;
	}
}
