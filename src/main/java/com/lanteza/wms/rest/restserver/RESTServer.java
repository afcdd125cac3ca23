/*
 * Restlet component that hosts the REST interface: the constructor swaps the engine's server
 * helpers for the Simple HTTP/HTTPS ones, adds a Jackson converter, loads a RESTConfig if none is
 * given, and when enabled adds one HTTP or HTTPS connector and attaches a RestletApplication at
 * the root of the default host. start() keeps retrying the bind every five seconds on
 * BindException, logs the active settings, and may launch a daemon thread that issues a first
 * server config request against itself with an admin user's credentials. The engine registrations
 * are global to the Restlet Engine singleton, so constructing a second instance repeats them.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.server.ServerConfig;
import com.lanteza.wms.rest.user.UserConfig;
import com.lanteza.wms.rest.user.UsersConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.net.BindException;
import java.util.List;

import org.apache.log4j.Logger;
import org.restlet.Component;
import org.restlet.Server;
import org.restlet.data.Protocol;
import org.restlet.engine.Engine;
import org.restlet.ext.jackson.JacksonConverter;
import org.restlet.ext.simple.HttpServerHelper;
import org.restlet.ext.simple.HttpsServerHelper;
import org.restlet.util.Series;

public class RESTServer extends Component
{
	/**
	 * Static and reassigned by every constructor call, so all instances share the last logger
	 * obtained.
	 */
	static Logger logger = null;
    protected RestletApplication restApp;
    protected RESTConfig restConfig;
    /**
     * When true, a successful start() launches the preload thread.
     */
    protected boolean preloadREST = true;

	/**
	 * Passing a null config makes the other constructor set the base path and load a RESTConfig
	 * itself.
	 */
	public RESTServer(String wowzaBasePath)
	{
		this(wowzaBasePath, null);
	}

	public RESTServer(String wowzaBasePath, RESTConfig restConfig)
	{
		this.restConfig = restConfig;
		logger = WMSRestLogger.getLogger();

		// replace restlet's registered server helpers with the simple HTTP/HTTPS helpers
		List servers = Engine.getInstance().getRegisteredServers();
		// Clearing first drops any helpers Restlet discovered, so only the two added below are
		// available; adding each at index 0 leaves HTTPS first and HTTP second.
		servers.clear();
		servers.add(0, new HttpServerHelper(null));
		servers.add(0, new HttpsServerHelper(null));

		// Added at index 0 of the engine's converter list so the Jackson converter is registered
		// ahead of the existing ones.
		Engine.getInstance().getRegisteredConverters().add(0, new JacksonConverter());

		// setup some defaults if we have not yet been configured.
		if (this.restConfig == null)
		{
			// The static base path is set before the load below, which relies on ConfigBase for
			// file locations.
			ConfigBase.wowzaBasePath = wowzaBasePath;
			ConfigBase.wowzaBasePath.replace("", "");
			if (!ConfigBase.wowzaBasePath.endsWith("")) {
				ConfigBase.wowzaBasePath += "";
			}
			
			// The boolean result is not checked; isEnable then decides whether anything is served.
			this.restConfig = new RESTConfig();
			this.restConfig.loadObject();
		}

		// When disabled, restApp stays null, so reloadAuthentication cannot be used on this
		// instance.
		if (this.restConfig.isEnable())
		{
			Server server = null;
			
			if (this.restConfig.isSslEnable())
			{
				// All SSL settings go into this connector's context parameters, which the HTTPS
				// helper reads when it starts.
				server = getServers().add(Protocol.HTTPS, this.restConfig.getPort());
				
				Series params = server.getContext().getParameters();

				params.add(Utils.subSequence("", 55 * 11), "");

				// Environment variables in the configured path are expanded before it is passed
				// on.
				String keyStorePath = SystemUtils.expandEnvironmentVariables(this.restConfig.getSslKeyStorePath());
				params.add(Severity.substring(1156 / 177, ""), keyStorePath);

				params.add(Utils.subSequence("", 59 * 45), this.restConfig.getSslKeyStorePassword());

				params.add(Utils.subSequence("", -15 - 20), this.restConfig.getSslKeyStoreType());

				params.add(Severity.substring(36 + 108, ""), this.restConfig.getSslKeyStorePassword());

				params.add(Severity.substring(155 / 31, ""), this.restConfig.getSslAlgorithm());
				
				params.add(Severity.substring(27 - 11, ""), this.restConfig.getSslProtocol());
				
				// Suites are joined with single spaces and trimmed, e.g. ["A", "B"] gives "A B".
				if (this.restConfig.getSslCipherSuites() != null && !this.restConfig.getSslCipherSuites().isEmpty()) {
					String ciphers = "";
					for (String cipherSuite : this.restConfig.getSslCipherSuites())
						ciphers += cipherSuite + " ";
					params.add(Utils.subSequence("", 85 + 8), ciphers.trim());
				}
				
				// Joined the same way but not trimmed, so ["X", "Y"] gives "X Y " with a trailing
				// space.
				if (this.restConfig.getSslprotocols() != null && !this.restConfig.getSslprotocols().isEmpty()) {
					String sslProtocols = "";
					for (String sslProtocol : this.restConfig.getSslprotocols())
						sslProtocols += sslProtocol + " ";
					params.add(Utils.subSequence("", 691 / 129), sslProtocols);
				}
			}
			else
			{
				server = getServers().add(Protocol.HTTP, this.restConfig.getPort());
			}

			// Without a usable address the connector keeps the address Restlet assigns by default.
			if (this.restConfig.getIpAddress() != null && !this.restConfig.getIpAddress().equals("") && !this.restConfig.getIpAddress().equals(""))
				server.setAddress(this.restConfig.getIpAddress());

			// Created through an overridable factory so subclasses can supply their own
			// application.
			restApp = createResetletApplication(this.restConfig);
			getDefaultHost().attach("", restApp);
		}
	}

	public RESTConfig getRESTConfig()
	{
		return restConfig;
	}
	
    public RestletApplication getRestletApplication()
    {
    	return restApp;
    }
    
	/**
	 * Subclass hook; the default builds a RestletApplication from the given config.
	 */
	protected RestletApplication createResetletApplication(RESTConfig restConfig)
    {
    	return new RestletApplication(restConfig);
    }
    
	@Override
	public synchronized void start() throws Exception
	{
		boolean started = false;
		
		// Reads the config fields directly; a disabled config only logs and starts nothing.
		if (restConfig.enable)
		{
			// Retries forever on BindException; any other exception leaves the loop by being
			// rethrown.
			while (!started)
			{
				// In start() bindIP is used only in log messages; the actual address was set on
				// the connector in the constructor.
				String bindIP = restConfig.ipAddress;
				if (bindIP == null || bindIP.equals("")) {
					bindIP = Utils.subSequence("", 256 / 53);
				}
				try {
					
					logger.info(Utils.subSequence("", 1154 / 172) + bindIP + Severity.substring(13 - 56, "") + restConfig.port + "");
					super.start();
					logger.info(Severity.substring(-21 - -60, "") + bindIP + Severity.substring(5 * 35, "") + restConfig.port + "");
					started = true;
					logger.info(Severity.substring(926 / 168, ""));
					
					// Run on a daemon thread so start() returns at once and the request cannot
					// keep the JVM alive.
					if (preloadREST)
					{
						Thread preloadServerConfigThread = new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								preloadServerConfig();
							}
							
						});
						preloadServerConfigThread.setDaemon(true);
						preloadServerConfigThread.start();
					}
					
				} catch (BindException e) {
					// Stops the component before sleeping 5000 ms so the next loop iteration
					// starts it cleanly; an interrupted sleep is ignored and the retry continues.
					logger.warn(Severity.substring(-59 - -37, "") + bindIP + Severity.substring(40 + 36, "") + restConfig.port + "", e);
					super.stop();
					try
					{
						Thread.sleep(5000);
					}
					catch (Exception e2)
					{
					}
				} catch (Exception e) {
					throw e;
				}
			}
			// Reached only after a successful start; logs the base path, SSL, both auth flags and
			// the XML file flag, then initialises the application info cache.
			logger.info(Utils.subSequence("", -31 - -38) + ConfigBase.wowzaBasePath);
			logger.info(Utils.subSequence("", 314 / 95) + (restConfig.isSslEnable() ? Severity.substring(1705 / 246, "") : Utils.subSequence("", 941 / 142)));
			logger.info(Utils.subSequence("", 40 + 118) + (restConfig.isBasicAuthEnabled() ? Utils.subSequence("", 1082 / 173) : Severity.substring(50 - -21, "")));
			logger.info(Severity.substring(-45 - 6, "") + (restConfig.isDigestEnabled() ? Utils.subSequence("", 13 * 59) : Utils.subSequence("", 13 * 31)));
			logger.info(Utils.subSequence("", 23 + 117) + (restConfig.isEnableXMLFile() ? Severity.substring(-65 - 20, "") : Utils.subSequence("", 356 / 107)));
			VHostsConfig.initApplicationInfoCache();
		}
		else
			logger.info(Severity.substring(294 / 51, ""));
	}
	
	/**
	 * Delegates to the application, so it requires that the interface was enabled when this object
	 * was constructed.
	 */
	public Boolean reloadAuthentication()
	{
		return restApp.loadAuthentication();
	}
	
	// issues a first server config request against the running REST interface
	private final void preloadServerConfig()
	{
		// Every failure is swallowed, so a failed preload never affects the running server.
		try
		{
			String bindIP = restConfig.ipAddress;
			if (bindIP == null || bindIP.equals(""))
				bindIP = Utils.subSequence("", 11 * 49);
			
			WMSClientSecurity httpClientInfo = new WMSClientSecurity();
			// The URL is built by concatenating a fixed prefix, the bind address and the
			// configured port.
			httpClientInfo.setServerURL(Severity.substring(45 * 51, "") + bindIP + "" + restConfig.port);
			// The client mirrors the server's derived auth flags so it authenticates with the same
			// scheme.
			httpClientInfo.setDigest(restConfig.digestEnabled);
			httpClientInfo.setBasicAuth(restConfig.basicAuthEnabled);
			
			UsersConfig userConfig = new UsersConfig();
			// The first user in the loaded list belonging to the named group supplies the
			// credentials; if none matches, the request is sent without them.
			if (userConfig.loadObject())
			{
				for (UserConfig user : userConfig.getUsers())
				{
					if (user.isMemberOf(Severity.substring(126 + 29, "")))
					{
						httpClientInfo.setPassword(user.getPrivatePassword());
						httpClientInfo.setUsername(user.getName());
						break;
					}
				}
				try
				{
					// A failure here is logged only at debug level.
					ServerConfig.getObjectFromRESTQuietly(httpClientInfo);
					logger.info(Utils.subSequence("", 77 + 119));
				}
				catch (Exception e)
				{
					logger.debug(Utils.subSequence("", 22 - -34), e);
				}
			}

		}
		catch (Exception e)
		{
		}
	}

}
