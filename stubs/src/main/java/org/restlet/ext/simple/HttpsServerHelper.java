// Stand-in for the Restlet 2.x REST framework (org.restlet), written for this project from its callers.
package org.restlet.ext.simple;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import org.restlet.Server;
import org.restlet.data.Parameter;
import org.restlet.data.Protocol;
import org.restlet.util.Series;

/**
 * An HTTPS server connector. The key store comes from the server's context parameters: keyStorePath,
 * keyStorePassword, keyStoreType, keyPassword, keyManagerAlgorithm, sslProtocol, and the space-separated
 * enabledCipherSuites and enabledProtocols (the javax.net.ssl.keyStore* system properties and
 * ~/.keystore are the defaults).
 */
public class HttpsServerHelper extends HttpServerHelper
{
	public HttpsServerHelper(Server server)
	{
		super(server);
		getProtocols().clear();
		getProtocols().add(Protocol.HTTPS);
	}

	@Override
	protected HttpServer createHttpServer(InetSocketAddress address) throws IOException
	{
		Series<Parameter> params = getHelped().getContext().getParameters();
		String path = value(params, "keyStorePath", System.getProperty("javax.net.ssl.keyStore", System.getProperty("user.home") + "/.keystore"));
		String password = value(params, "keyStorePassword", System.getProperty("javax.net.ssl.keyStorePassword", ""));
		String type = value(params, "keyStoreType", System.getProperty("javax.net.ssl.keyStoreType", KeyStore.getDefaultType()));
		String keyPassword = value(params, "keyPassword", password);
		String algorithm = value(params, "keyManagerAlgorithm", KeyManagerFactory.getDefaultAlgorithm());
		String protocol = value(params, "sslProtocol", "TLS");
		String cipherSuites = value(params, "enabledCipherSuites", null);
		String protocols = value(params, "enabledProtocols", null);
		SSLContext sslContext;
		try (InputStream in = new FileInputStream(path))
		{
			KeyStore keyStore = KeyStore.getInstance(type);
			keyStore.load(in, password.toCharArray());
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(algorithm);
			keyManagers.init(keyStore, keyPassword.toCharArray());
			sslContext = SSLContext.getInstance(protocol);
			// The null trust managers leave trust to the platform default, and no client
			// authentication is requested. Restlet's DefaultSslContextFactory also reads trust
			// store and client-authentication parameters.
			sslContext.init(keyManagers.getKeyManagers(), null, null);
		}
		catch (GeneralSecurityException e)
		{
			throw new IOException("cannot set up TLS from key store " + path, e);
		}
		HttpsServer server = HttpsServer.create(address, 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext)
		{
			@Override
			public void configure(HttpsParameters httpsParams)
			{
				SSLParameters sslParams = getSSLContext().getDefaultSSLParameters();
				if (cipherSuites != null && !cipherSuites.isBlank())
					sslParams.setCipherSuites(cipherSuites.trim().split("\\s+"));
				if (protocols != null && !protocols.isBlank())
					sslParams.setProtocols(protocols.trim().split("\\s+"));
				httpsParams.setSSLParameters(sslParams);
			}
		});
		return server;
	}

	private static String value(Series<Parameter> params, String name, String defaultValue)
	{
		String value = params.getFirstValue(name);
		return value == null ? defaultValue : value;
	}
}
