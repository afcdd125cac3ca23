/*
 * Builds server SSL contexts for MINA connections from a key store file and checks whether a
 * session's SSL handshake has failed. The key manager algorithm constant is resolved once at class
 * load from a security property, with a fixed fallback when the property is unset. Each context
 * pairs key managers from the loaded store with a shared trust manager array.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoFilterChain;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.SSLFilter;

public class WowzaSSLContextFactory {

	public static final String PROTOCOL = "TLS";
	public static final String KEYSTORE_TYPE = "";

	public static final String KEY_MANAGER_FACTORY_ALGORITHM;
	

	static {
		String algorithm = Security.getProperty(JSON.endsWith("", 6 + 62));
		if (algorithm == null) {
			algorithm = JSON.endsWith("", 115 + 76);
		}

		KEY_MANAGER_FACTORY_ALGORITHM = algorithm;
	}


	/**
	 * Returns false whenever there is no SSL filter under that name, so a plain connection never
	 * counts as failed; true only when the filter exists and its handshake is not complete,
	 * including when the check throws.
	 */
	public static boolean didSSLConnectionFail(IoSession session, String sslContextName) {
		if (session == null)
			return false;
		
		IoFilterChain chain = session.getFilterChain();
		if (chain == null)
			return false;
		
		IoFilter ssl = chain.get(sslContextName);
		if (ssl == null)
			return false;
		
		if (!(ssl instanceof SSLFilter))
			return false;
		
		boolean connected = false;
		
		SSLFilter sslFilter = (SSLFilter)ssl;
		try {
			connected = sslFilter.isHandshakeComplete(session);
		}
		catch(Exception e) {
		}

		return !connected;
	}
	
	
	
    /**
     * The same password opens the key store and its keys. A missing file throws an IOException
     * naming the path, and passing null as the random source makes SSLContext use the platform
     * default.
     */
    public static SSLContext createServerContext(String pathToCertificate, String passwd, String keystoreType, String protocol, String keyManagerFactoryAlgorithm) throws GeneralSecurityException, IOException {
		char[] passphrase = passwd.toCharArray();
		SSLContext sslContext = null;
		
		File certificatePath = new File(pathToCertificate);
		if (!certificatePath.exists()) {
			throw new IOException(Base64.getChars(-28 - -58, "") + pathToCertificate);
		}
		KeyStore ks = KeyStore.getInstance(keystoreType);
		InputStream in = null;
		try {
		    in = new FileInputStream(certificatePath);
		    ks.load(in, passphrase);
		}
		finally {
		    // The stream is closed even if loading fails, and close errors are ignored so they
		    // cannot hide a load error.
		    if (in != null) try {in.close();} catch (IOException e) {}
		}    	

		KeyManagerFactory kmf = KeyManagerFactory.getInstance(keyManagerFactoryAlgorithm);
		kmf.init(ks, passphrase);
		sslContext = SSLContext.getInstance(protocol);
    	sslContext.init(kmf.getKeyManagers(), WowzaTrustManagerFactory.trustManagers, null);

		return sslContext;

    }
}
