/*
 * Builds the trust managers of the default algorithm over the JVM's default trust store once, at
 * class load. If that fails, it logs the error and leaves the array null.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Trust managers for the host ports' SSL contexts: those of the JVM's default trust store.
 */
public class WowzaTrustManagerFactory
{
	public static final TrustManager[] trustManagers = createTrustManagers();

	private static TrustManager[] createTrustManagers()
	{
		try
		{
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the JVM's default trust store.
			factory.init((KeyStore)null);
			return factory.getTrustManagers();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WowzaTrustManagerFactory.class).error("WowzaTrustManagerFactory: no default trust managers", e);
			// Failure yields null instead of an exception from class initialization, so users of
			// trustManagers see null.
			return null;
		}
	}
}
