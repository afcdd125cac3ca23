/*
 * Restlet application that decides how requests to the license-update REST service are routed and
 * guarded. The constructor sets the Restlet logging levels and the application's name, description
 * and owner, and installs WowzaStatusService. createInboundRoot first calls loadAuthentication so
 * the authenticator fields exist. It then fills a Router with the root resource, the diagnostics
 * restlet and the annotated configuration classes. Finally it wraps that Router in filters from
 * the inside out, so the filter added last sees each request first. loadAuthentication can be
 * called again later to swap verifiers on the same authenticator objects that are already linked
 * into the chain.
 */
package com.lanteza.wms.standalone.rest;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.restserver.APIAuthorizationFilter;
import com.lanteza.wms.rest.restserver.Diag;
import com.lanteza.wms.rest.restserver.HTTPVerifierWowzaBasic;
import com.lanteza.wms.rest.restserver.HTTPVerifierWowzaDigest;
import com.lanteza.wms.rest.restserver.IPBlackListFilter;
import com.lanteza.wms.rest.restserver.IPWhiteListFilter;
import com.lanteza.wms.rest.restserver.RESTConfig;
import com.lanteza.wms.rest.restserver.RootResource;
import com.lanteza.wms.rest.restserver.WMSRestLogger;
import com.lanteza.wms.rest.restserver.WowzaStatusService;
import com.lanteza.wms.rest.server.ServerLicensesConfig;
import com.lanteza.wms.rest.user.UserConfig;

import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.restlet.Application;
import org.restlet.Restlet;
import org.restlet.data.ChallengeScheme;
import org.restlet.ext.crypto.DigestAuthenticator;
import org.restlet.routing.Filter;
import org.restlet.routing.Router;
import org.restlet.security.ChallengeAuthenticator;
import org.restlet.service.StatusService;

public class LicenseUpdateApplication extends Application
{
	static Logger logger = null;
	/**
	 * Created lazily by loadAuthentication and reused on later calls, so the instance linked into
	 * the filter chain stays the one that gets new verifiers.
	 */
	private ChallengeAuthenticator basicAuthenticator = null;
	private DigestAuthenticator digestAuthenticator = null;
	RESTConfig restConfig;

	public LicenseUpdateApplication(RESTConfig restConfig)
	{
		super();
		logger = WMSRestLogger.getLogger();
		this.restConfig = restConfig;

		java.util.logging.Logger restletLogger = null;
		
		// Restlet's java.util.logging output is held at WARNING by default.
		restletLogger = java.util.logging.Logger.getLogger(Severity.substring(57 - -43, ""));
		restletLogger.setLevel(Level.WARNING);

		// Raise logging level when restlet debugging is enabled
		if (restConfig.isDebugRestlet())
		{
			// java.util.logging loggers are shared by name, so setting ALL here changes logging
			// for the whole JVM, not just this application.
			restletLogger = java.util.logging.Logger.getLogger(Utils.subSequence("", 4 - 33));
	
			restletLogger.setLevel(Level.ALL);
		}

		this.setName(Utils.subSequence("", 51 * 53));
		this.setDescription(Severity.substring(13 * 29, ""));
		this.setOwner(Severity.substring(11 + 112, ""));
		this.setAuthor("");

		// Every request handled by this application uses this status service for its status
		// handling.
		StatusService statusService = new WowzaStatusService();
		setStatusService(statusService);
	}

	public Restlet createInboundRoot()
	{
		Restlet next = null;
		Diag diagRestlet;
		Router rootVerbService;

		diagRestlet = new com.lanteza.wms.rest.restserver.Diag(getContext());
		rootVerbService = new Router(getContext());
		// The Router built here becomes the innermost target of the filter chain.
		Router router = new Router(getContext());

		// Load Authentication schemes
		loadAuthentication();

		// Define the nextRestlet Route - This restlet only fires if the request url matches.
		// You need to take appropriate action to determine if the verb fits the request
		router.attach("", RootResource.class);
		// The diagnostics restlet sits beside the root resource and is reachable through the same
		// filters.
		router.attach(Severity.substring(61 * 29, ""), diagRestlet);

		// In central-config mode a single class is loaded by name; if it is missing, the failure
		// is only logged and the router keeps just the root and diagnostics routes.
		if (restConfig.isCentralConfig())
		{
			logger.warn(Utils.subSequence("", 3 * 27));
			try
			{
				Class configClasses;
				configClasses = Class.forName(Utils.subSequence("", -53 - -29));
				WMSConfig wmsConfig;
				// A class without the WMSConfig annotation is skipped without any message.
				wmsConfig = (WMSConfig) configClasses.getAnnotation(WMSConfig.class);
				if (wmsConfig != null)
					router.attach(wmsConfig.restLocation(), configClasses);
			}
			catch (ClassNotFoundException e)
			{
				logger.warn(Utils.subSequence("", -49 + 81), e);
			}
		}
		else
		{
			try
			{
				// Each class can be attached twice, once under its WMSConfig location and once
				// under its WMSAction location; LicenseUpdateServerAction is attached under its
				// PUT action path.
				String configClasses[] = {UserConfig.class.getCanonicalName(), ServerLicensesConfig.class.getCanonicalName(),LicenseUpdateRESTInfoConfig.class.getCanonicalName(), LicenseUpdateServerAction.class.getCanonicalName()};
				int restModuleCnt = 0;
				for (String configClass : configClasses)
				{
					Class configClasses2;
					// A ClassNotFoundException leaves the loop, so classes earlier in the array
					// stay attached and later ones are never reached.
					configClasses2 = Class.forName(configClass);
					WMSConfig wmsConfig2 = (WMSConfig) configClasses2.getAnnotation(WMSConfig.class);
					if (wmsConfig2 != null)
						router.attach(wmsConfig2.restLocation(), configClasses2);

					WMSAction wmsAction = (WMSAction) configClasses2.getAnnotation(WMSAction.class);
					if (wmsAction != null)
						router.attach(wmsAction.restLocation(), configClasses2);
					
					// Counts every class that loaded, whether or not it carried an annotation.
					restModuleCnt++;
				}
				
				if (restModuleCnt == 0)
					logger.warn(Severity.substring(63 - 8, ""));
					
			}
			catch (ClassNotFoundException e)
			{
				logger.warn(Utils.subSequence("", 55 * 51), e);
			}
		}

		rootVerbService = router;
		// Inside-out wrapping: with the blacklist and basic auth enabled, a request runs through
		// basic auth, then the blacklist, then API authorization, and finally the router.
		Filter authenticator = getAPIAuthorizationFilter();
		authenticator.setNext(rootVerbService);
		next = authenticator;

		// IP Blacklist filter
		if (restConfig.getIpBlackList() != null && !restConfig.getIpBlackList().isEmpty())
		{
			IPBlackListFilter blackList = new IPBlackListFilter(getContext());
			for (String ip : restConfig.getIpBlackList())
				blackList.getBlockedAddresses().add(ip);
			blackList.setNext((Restlet) next);
			next = blackList;
		}

		// IP Whitelist filter
		if (restConfig.getIpWhiteList() != null && !restConfig.getIpWhiteList().isEmpty())
		{
			IPWhiteListFilter whiteList = new IPWhiteListFilter(getContext());
			for (String ip : restConfig.getIpWhiteList())
				whiteList.getAllowedAddresses().add(ip);
			whiteList.setNext((Restlet) next);
			next = whiteList;
		}

		// Authentication filters
		if (restConfig.isDigestEnabled())
		{
			// Relies on loadAuthentication having created this instance when digest is enabled.
			digestAuthenticator.setNext((Restlet) next);
			next = digestAuthenticator;
		}
		if (restConfig.isBasicAuthEnabled())
		{
			basicAuthenticator.setNext((Restlet) next);
			next = basicAuthenticator;
		}

		return next;
	}

	/**
	 * Protected so a subclass can supply a different authorization filter.
	 */
	protected Filter getAPIAuthorizationFilter()
	{
		return new APIAuthorizationFilter(getContext());
	}

	/**
	 * Digest has priority: when it is enabled the basic branch is not entered. Each call builds a
	 * fresh verifier on the existing authenticator, so reloading changes how credentials are
	 * checked without rebuilding the chain. Always returns true.
	 */
	public Boolean loadAuthentication()
	{
		if (restConfig.isDigestEnabled())
		{
			if (digestAuthenticator == null)
				digestAuthenticator = new DigestAuthenticator(null, Severity.substring(15 * 7, ""), "");
			HTTPVerifierWowzaDigest verifier;

			verifier = new HTTPVerifierWowzaDigest(digestAuthenticator, null, null);
			digestAuthenticator.setVerifier(verifier);
		}
		else if (restConfig.isBasicAuthEnabled())
		{
			if (basicAuthenticator == null)
			{
				basicAuthenticator = new ChallengeAuthenticator(getContext(), ChallengeScheme.HTTP_BASIC, Utils.subSequence("", 79 + 13));
			}
			HTTPVerifierWowzaBasic verifier = new HTTPVerifierWowzaBasic();
			basicAuthenticator.setVerifier(verifier);
		}

		return true;
	}
}
