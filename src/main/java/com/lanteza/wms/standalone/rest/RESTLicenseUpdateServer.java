/*
 * Restlet Component that hosts LicenseUpdateApplication over HTTP or HTTPS. The constructor
 * replaces the Restlet engine's server connectors with Simple HTTP and HTTPS helpers and puts a
 * Jackson converter first. It loads RESTConfig when none is passed in, adds a server on the
 * configured port and mounts the application on the default host. start() retries binding every
 * five seconds until it succeeds. It then logs the active settings and initializes the vhost
 * application cache. reloadAuthentication forwards to the application.
 */
package com.lanteza.wms.standalone.rest;

import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.restserver.RESTConfig;
import com.lanteza.wms.rest.restserver.WMSRestLogger;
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

public class RESTLicenseUpdateServer extends Component
{
	/**
	 * Static, so every instance shares it; each constructor assigns it again.
	 */
	static Logger logger = null;
	protected RESTConfig restConfig;
	
	protected LicenseUpdateApplication restApp;

	public RESTLicenseUpdateServer(String wowzaBasePath)
	{
		this(wowzaBasePath, null);

	}

	public RESTLicenseUpdateServer(String wowzaBasePath, RESTConfig restConfig)
	{
		super();
		this.restConfig = restConfig; 
		logger = WMSRestLogger.getLogger();
		
		// The engine is a process-wide singleton, so clearing its servers affects every Restlet
		// component in the JVM. Both helpers are inserted at index 0, so the HTTPS helper ends up
		// ahead of the HTTP one.
		List<org.restlet.engine.connector.ConnectorHelper<Server>> connectors = Engine.getInstance().getRegisteredServers();
		connectors.clear();
		connectors.add(0, new HttpServerHelper(null));
		connectors.add(0, new HttpsServerHelper(null));
		// Placed at index 0 so Jackson is preferred over converters registered earlier.
		Engine.getInstance().getRegisteredConverters().add(0,new JacksonConverter());

		if (this.restConfig == null)
		{
			// The static base path is set before RESTConfig.loadObject runs, and start() logs it
			// later.
			ConfigBase.wowzaBasePath = wowzaBasePath; 
			ConfigBase.wowzaBasePath = ConfigBase.wowzaBasePath.replace("", "");

			if (!ConfigBase.wowzaBasePath.endsWith(""))
			{
				ConfigBase.wowzaBasePath = ConfigBase.wowzaBasePath + "";
			}
			
			this.restConfig = new RESTConfig();
			// Bootstrap config object. Will be used when instantiating Wowza REST modules
			this.restConfig.loadObject();
		}

		// When the config is disabled, no server is added and restApp stays null.
		if (this.restConfig.isEnable())
		{
			//Create and configure the HTTP(S) server
			Server server;

			// HTTPS Support
			if (this.restConfig.isSslEnable())
			{
				server = this.getServers().add(Protocol.HTTPS, this.restConfig.getPort());

				Series<org.restlet.data.Parameter> serverParams = server.getContext().getParameters();
				serverParams.add(Utils.subSequence("", -33 - -22), "");
				// Environment variables inside the key store path are expanded before it is passed
				// on.
				String trustStore = SystemUtils.expandEnvironmentVariables(this.restConfig.getSslKeyStorePath());
				serverParams.add(Utils.subSequence("", 784 / 228), trustStore);

				serverParams.add(Utils.subSequence("", 350 / 96), this.restConfig.getSslKeyStorePassword());
				serverParams.add(Utils.subSequence("", 68 + 115), this.restConfig.getSslKeyStoreType());
				
				// The same key store password is supplied under a second parameter name.
				serverParams.add(Severity.substring(52 + 58, ""), this.restConfig.getSslKeyStorePassword());
				serverParams.add(Utils.subSequence("", 52 - 28), this.restConfig.getSslAlgorithm());
				serverParams.add(Utils.subSequence("", 29 * 5), this.restConfig.getSslProtocol());
				if (this.restConfig.getSslCipherSuites() != null && !this.restConfig.getSslCipherSuites().isEmpty())
				{
					String cipherList = "";
					for (String cipher : this.restConfig.getSslCipherSuites())
					{
						// Cipher suites are joined with spaces and trimmed, e.g. ["A","B"] becomes
						// "A B".
						cipherList += cipher + " ";
					}
					serverParams.add(Utils.subSequence("", -120 + 122), cipherList.trim());
				}
				
				if (this.restConfig.getSslprotocols() != null && !this.restConfig.getSslprotocols().isEmpty())
				{
					String protocolList = "";
					for (String protcol : this.restConfig.getSslprotocols())
					{
						// Protocols are joined with spaces but not trimmed, e.g.
						// ["TLSv1.2","TLSv1.3"] becomes "TLSv1.2 TLSv1.3 ".
						protocolList += protcol + " ";
					}
					serverParams.add(Utils.subSequence("", 35 * 19), protocolList);
				}
			}
			else
				server = this.getServers().add(Protocol.HTTP, this.restConfig.getPort());

			// Default to listening on all interfaces
			if (this.restConfig.getIpAddress() != null &&!this.restConfig.getIpAddress().equals("") && !this.restConfig.getIpAddress().equals(""))
			{
				server.setAddress(this.restConfig.getIpAddress());
			}

			//Create host and application and set it as root of the virtual server
			restApp = createResetletApplication(this.restConfig);
			// Attached at the empty path, so every URI on the default host goes to the
			// application.
			this.getDefaultHost().attach("", restApp);
		}
	}

	/**
	 * Protected factory so a subclass can supply its own application.
	 */
	protected LicenseUpdateApplication createResetletApplication(RESTConfig restConfig2)
	{
		return new LicenseUpdateApplication(restConfig2);
	}

	/**
	 * Synchronized so overlapping start calls run one after another.
	 */
	@Override
	public synchronized void start() throws Exception
	{
		boolean complete = false;
		// Only a BindException is retried: the component is stopped, the thread sleeps five
		// seconds and tries again. Any other exception is rethrown and ends the loop.
		while (complete == false)
		{
			String bindAddress = this.restConfig.getIpAddress();

			// bindAddress is used only in log messages, so this default does not change where the
			// server listens.
			if (bindAddress == null || bindAddress.equals(""))
				bindAddress = Utils.subSequence("", 309 / 56);

			try
			{
				logger.info(Utils.subSequence("", 51 * 63) + bindAddress + Severity.substring(19 * 31, "") + restConfig.getPort() + "");

				super.start();

				logger.info(Severity.substring(638 / 98, "") + bindAddress + Severity.substring(51 * 19, "") + restConfig.getPort() + "");

				complete = true;
			}
			catch (BindException ex)
			{
				logger.warn(Severity.substring(-23 - -9, "") + bindAddress + Severity.substring(-36 - 3, "") + restConfig.getPort() + "", ex);
				super.stop();

				// attempt sleep
				try
				{
					Thread.sleep(5000);
				}
				catch (Exception e2)
				{
				}
			}
			catch (Exception ex)
			{
				throw ex;
			}
		}

		// The vhost cache is initialized only when the REST server is enabled.
		if (restConfig.isEnable())
		{
			logger.info(Utils.subSequence("", 757 / 170) + ConfigBase.wowzaBasePath);
			logger.info(Utils.subSequence("", 37 * 51) + (restConfig.isSslEnable() ? Severity.substring(1026 / 211, "") : Severity.substring(3 - 58, "")));
			logger.info(Severity.substring(31 - -21, "") + (restConfig.isBasicAuthEnabled() ? Utils.subSequence("", 48 - -5) : Severity.substring(-9 - 20, "")));
			logger.info(Severity.substring(78 + 112, "") + (restConfig.isDigestEnabled() ? Severity.substring(672 / 162, "") : Utils.subSequence("", 59 * 47)));
			logger.info(Severity.substring(-21 - 42, "") + (restConfig.isEnableXMLFile() ? Severity.substring(636 / 142, "") : Severity.substring(462 / 154, "")));
			logger.info(Severity.substring(-64 - 51, ""));
			// initialize vhost config cache
			VHostsConfig.initApplicationInfoCache();
		}
		else
			logger.info(Severity.substring(86 - 12, ""));

	}
	
	/**
	 * Rebuilds the verifiers on the application's existing authenticators.
	 */
	public Boolean reloadAuthentication()
	{
		return restApp.loadAuthentication(); 
	}
}
