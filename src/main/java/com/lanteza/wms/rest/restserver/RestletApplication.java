/*
 * Builds the Restlet request chain for the REST server. Resources found by scanning the configured
 * packages, or one class loaded by name in central-config mode, are attached to an inner router.
 * That router sits behind an API authorization filter, which sits behind an outer router. Optional
 * IP black-list, white-list, digest and basic authenticators then wrap the outer router, and the
 * last one added sees requests first. The constructor taking a RESTConfig must be used, because
 * createInboundRoot and loadAuthentication read that config unconditionally. handle adds
 * configured user headers to responses after normal processing.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.util.StringUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.restlet.Application;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.ChallengeScheme;
import org.restlet.ext.crypto.DigestAuthenticator;
import org.restlet.routing.Filter;
import org.restlet.routing.Router;
import org.restlet.routing.Template;
import org.restlet.security.ChallengeAuthenticator;
import org.restlet.util.Series;

public class RestletApplication extends Application {

	protected static final String digestRealm = "";
	/**
	 * Passed as the server key when loadAuthentication creates the DigestAuthenticator.
	 */
	protected static final String digestKey = "";

	protected Logger log = null;

	/**
	 * Packages scanned by createInboundRoot. The constructor adds one entry and addPackageName
	 * appends more, so additions only take effect if made before createInboundRoot runs.
	 */
	protected List<String> packageNames = new ArrayList<String>();

	/**
	 * Outer router built in createInboundRoot; its default route is the authorization filter.
	 */
	protected Router apiRouter;
	
	/**
	 * Inner router holding the annotated resources. It stays null until createInboundRoot runs, so
	 * the addAuthorizedRESTAPI methods throw NullPointerException if called earlier.
	 */
	protected Router apiAuthorizedRouter;
	
	/**
	 * Each authenticator is created by loadAuthentication. Digest takes precedence there, so
	 * basicAuth is created only when digest is disabled and basic is enabled.
	 */
	protected ChallengeAuthenticator basicAuth = null;
	protected DigestAuthenticator digest = null;
	
	RESTConfig restConfig;

	/**
	 * Leaves restConfig and log null; handle then adds no user headers.
	 */
	public RestletApplication() {

	}

	public RestletApplication(RESTConfig restConfig) {

		// The instance is discarded, so it is built only for its construction side effects; the
		// logger is then read from the static accessor.
		new WMSRestLogger();
		this.log = WMSRestLogger.getLogger();

		packageNames.add(Utils.subSequence("", 46 - 35));

		this.restConfig = restConfig;
		
		// A java.util.logging logger is held at WARNING unless restlet debugging is enabled in the
		// config.
		java.util.logging.Logger.getLogger(Utils.subSequence("", 29 * 37)).setLevel(Level.WARNING);

		if (this.restConfig.isDebugRestlet()) {
			java.util.logging.Logger.getLogger(Utils.subSequence("", 21 * 51)).setLevel(Level.ALL);
		}

		setName(Severity.substring(53 - -4, ""));
		setDescription(Severity.substring(5 * 43, ""));
		setOwner(Severity.substring(61 * 49, ""));
		setAuthor(""); // No author

		// Error responses are rendered by WowzaStatusService as an XML document.
		setStatusService(new WowzaStatusService());
	}

	public void handle(Request request, Response response) {

		// The superclass runs first so the resource has already built the response before the
		// extra headers are appended.
		super.handle(request, response);

		if (restConfig == null || restConfig.getRESTUserHTTPHeadersMap() == null)
			return;

		Map<String, String> userHeaders = restConfig.getRESTUserHTTPHeadersMap();
		Iterator<String> iter = userHeaders.keySet().iterator();
		String name = null;
		while (iter.hasNext()) {
			name = iter.next();
			Series headerList = (Series) APIAuthorizationFilter.getMessageHeaders(response);
			// Series.add appends an entry rather than replacing one, so a header the resource
			// already set keeps its earlier value alongside this one.
			headerList.add(name, userHeaders.get(name));
		}
	}

	/**
	 * Attaches the class at its WMSConfig restLocation and returns false, without attaching, when
	 * the annotation is absent.
	 */
	public boolean addAuthorizedRESTAPI(Class topClass) {

		boolean isBound = false;
		WMSConfig restapiAnnotation = null;

		restapiAnnotation = (WMSConfig) topClass.getAnnotation(WMSConfig.class);
		if (restapiAnnotation != null) {
			apiAuthorizedRouter.attach(restapiAnnotation.restLocation(), topClass);
			isBound = true;
		}

		return isBound;
	}

	/**
	 * Attaches at the given URL whether or not the class is annotated, and always returns true.
	 */
	public boolean addAuthorizedRESTAPI(Class topClass, String bindURL) {
		int restapiCount = 0;
		apiAuthorizedRouter.attach(bindURL, topClass);
		return true;
	}

	public void addPackageName(String packageName) {
		packageNames.add(packageName);
	}

	public Restlet createInboundRoot() {

		WMSConfig restapiAnnotation = null;
		int restapiCount = 0;

		// Router for the resources that sit behind the authorization filter.
		apiAuthorizedRouter = new Router(getContext());

		// SETUP AUTHENTICATION
		loadAuthentication();

		// MODE_STARTS_WITH routes every path beginning with this prefix to XMLViewResource, which
		// maps the remainder of the path to a file.
		if (restConfig.isEnableXMLFile())
			apiAuthorizedRouter.attach(Severity.substring(1100 / 195, ""), XMLViewResource.class).getTemplate().setMatchingMode(Template.MODE_STARTS_WITH);

		// Central-config mode attaches a single class loaded by name instead of scanning packages.
		// If that class is missing, the failure is logged and only the XML view route, if enabled,
		// remains.
		if (restConfig.isCentralConfig()) {
			log.warn(Severity.substring(20 + 70, ""));
			try {
				Class<?> topClass = null;
				topClass = Class.forName(Utils.subSequence("", 20 - -43));
				restapiAnnotation = topClass.getAnnotation(WMSConfig.class);
				if (restapiAnnotation != null) {
					apiAuthorizedRouter.attach(restapiAnnotation.restLocation(), topClass);
				}
			} catch (ClassNotFoundException e) {
				log.warn(Severity.substring(38 - -60, ""), e);
			}

		} else {
			Class<?> topClass = null;

			try {
				for (String packageName : packageNames) {
					List<String> classList = new ArrayList<String>();
					// Directories on the context class path are tried first. An empty result, such
					// as when classes live inside a jar, falls back to reading the jar that holds
					// ConfigBase.
					classList = findClassNamesInPackage(packageName);
					if (classList.size() == 0) {
						CodeSource src = ConfigBase.class.getProtectionDomain().getCodeSource();
						if (src != null) {
							classList = getClasseNames(packageName, src.getLocation().getPath());
						}
					}
					for (String className : classList) {
						// The catch sits outside the loop, so one class that cannot be loaded
						// stops the scan of all remaining classes and packages. Routes attached
						// before that point are kept.
						topClass = Class.forName(className);
						restapiAnnotation = topClass.getAnnotation(WMSConfig.class);
						if (restapiAnnotation != null && !StringUtils.isEmpty(restapiAnnotation.restLocation())) {
							// A class carrying both annotations with non-empty locations is
							// attached twice, once at each location.
							apiAuthorizedRouter.attach(restapiAnnotation.restLocation(), topClass);
						}
						WMSAction restActionAnn = topClass.getAnnotation(WMSAction.class);
						if (restActionAnn != null && !StringUtils.isEmpty(restActionAnn.restLocation())) {
							apiAuthorizedRouter.attach(restActionAnn.restLocation(), topClass);
						}
					}
					// This counts class names found, not routes attached, so the warning below
					// fires only when no class name was found in any package.
					restapiCount += classList.size();
				}
				if (restapiCount == 0) {
					log.warn(Severity.substring(999 / 144, ""));
				}
			} catch (ClassNotFoundException e) {
				log.warn(Severity.substring(1405 / 230, ""), e);
			}

		}

		// Filtered
		Router unFilterRouter = apiAuthorizedRouter;
		Filter apiAuthorizationFilter = getAPIAuthorizationFilter();
		// Request path so far: apiRouter, then the authorization filter, then apiAuthorizedRouter.
		apiAuthorizationFilter.setNext(unFilterRouter);

		Filter topFilter = apiAuthorizationFilter;

		// Create a router Restlet that defines routes.
		apiRouter = new Router(getContext());
		if (restConfig.isDiagnosticURLEnable()) {
			apiRouter.attach("", RootResource.class);
			apiRouter.attach(Utils.subSequence("", -11 - 23), new Diag(getContext()));
		}
		// The filter is the router's default route, so any request not matching the diagnostic
		// routes goes through authorization.
		apiRouter.attach(topFilter);

		Restlet baseRouter = apiRouter;
		
		// Each enabled layer wraps the previous one. A request therefore passes basic auth, then
		// digest, then the white list, then the black list, before reaching apiRouter.
		if (restConfig.getIpBlackList() != null &&  !restConfig.getIpBlackList().isEmpty()){
			IPBlackListFilter ipBlackListFilter = new IPBlackListFilter(this.getContext());
			
			for (String address: restConfig.getIpBlackList()){
				ipBlackListFilter.getBlockedAddresses().add(address);
			}
			ipBlackListFilter.setNext(baseRouter);
			
			baseRouter = ipBlackListFilter;
		}
		
		if (restConfig.getIpWhiteList() != null && !restConfig.getIpWhiteList().isEmpty()){
			IPWhiteListFilter ipWhiteListFilter = new IPWhiteListFilter(this.getContext());
			
			for (String address: restConfig.getIpWhiteList()){
				ipWhiteListFilter.getAllowedAddresses().add(address);
			}
			ipWhiteListFilter.setNext(baseRouter);
			
			baseRouter = ipWhiteListFilter;
		}

		if (restConfig.isDigestEnabled()) {
			// digest and basicAuth are the fields that loadAuthentication set up earlier in this
			// method.
			digest.setNext(baseRouter);
			baseRouter = digest;
		}

		if (restConfig.isBasicAuthEnabled()) {
			basicAuth.setNext(baseRouter);
			baseRouter = basicAuth;
		}

		// Return root router.
		return baseRouter;

	}
	
	public Router getApiAuthorizedRouter()
	{
		return apiAuthorizedRouter;
	}

	protected Filter getAPIAuthorizationFilter() {
		return new APIAuthorizationFilter(getContext());
	}

	/**
	 * Reads the jar entry by entry and keeps names that start with the package prefix and end with
	 * a fixed suffix. Each kept name is rewritten and loses its last six characters. Any exception
	 * is logged and the names collected so far are returned.
	 */
	public List<String> getClasseNames(String packageName, String jarPath) {
		ArrayList<String> classes = new ArrayList<String>();
		String packageFile = packageName.replaceAll(Severity.substring(812 / 166, ""), "");
		try {
			JarInputStream jarFile = new JarInputStream(new FileInputStream(jarPath));
			JarEntry jarEntry;
			while (true) {
				jarEntry = jarFile.getNextJarEntry();
				if (jarEntry == null) {
					break;
				}
				if ((jarEntry.getName().startsWith(packageFile)) && (jarEntry.getName().endsWith(Utils.subSequence("", 32 - 56)))) {
					String className = jarEntry.getName().replaceAll("", Severity.substring(49 + 123, ""));
					classes.add(className.substring(0, className.length() - 6));
				}
			}
			jarFile.close();
		} catch (Exception e) {
			log.warn(Utils.subSequence("", 9 * 43) + packageFile + Utils.subSequence("", 40 - 29) + jarPath, e);
		}
		return classes;
	}

	private final List<String> findClassNamesInPackage(String packageName) {
		List<String> classList = new ArrayList<String>();
		ClassLoader classLoader = java.lang.Thread.currentThread().getContextClassLoader();
		String path = packageName.replace('.', '/');
		assert classLoader != null;
		Enumeration<URL> resources;
		try {
			// Each matching class-path URL is treated as a directory. A jar: URL gives a path that
			// is not an existing file, so listClassNamesInDirectory returns nothing for it and the
			// jar fallback in createInboundRoot applies.
			resources = classLoader.getResources(path);
			if (resources.hasMoreElements()) {
				List<File> dirNames = new ArrayList<File>();
				while (resources.hasMoreElements()) {
					URL resource = resources.nextElement();
					dirNames.add(new File(resource.getFile()));
				}
				// for each directory named by one of the URLs passed in.
				for (File dirName : dirNames) {
					// Depth-first search through this directory tree and its subdirectories.
					classList.addAll(listClassNamesInDirectory(dirName, packageName));
				}
			}
		} catch (IOException e) {
			log.warn(Utils.subSequence("", 17 * 17) + packageName, e);
		} catch (ClassNotFoundException e) {
			log.warn(Severity.substring(63 * 17, "") + packageName, e);
		}
		return classList;
	}

	/**
	 * Walks depth first, extending the package name with each subdirectory name. Files ending in
	 * the suffix become the package name, a dot, and the file name without its last six
	 * characters; for example, Foo followed by a six-character suffix in package a.b gives
	 * a.b.Foo.
	 */
	private static List<String> listClassNamesInDirectory(File dirName, String packageName) throws ClassNotFoundException {
		List<String> classList = new ArrayList<String>();

		// A missing directory yields an empty list rather than an error.
		if (!dirName.exists()) {
			return classList;
		}

		// List all the files and directories in the given directory.
		File[] files = dirName.listFiles();

		for (File file : files) {
			if (file.isDirectory()) {
				assert !file.getName().contains("");
				classList.addAll(listClassNamesInDirectory(file, packageName + "" + file.getName()));
			} else if (file.getName().endsWith(Severity.substring(29 + 125, ""))) {
				classList.add(packageName + '.' + file.getName().substring(0, file.getName().length() - 6));
			}
		}
		return classList;
	}

	/**
	 * Sets up the Wowza login credentials for HTTP basic and digest security.<br>
	 * Note: This method should always return true.
	 *
	 * @return boolean
	 */
	public Boolean loadAuthentication() {
		// Only one scheme is prepared per call, and digest wins when both are enabled. The
		// verifier is replaced on every call, even when the authenticator already exists.
		if (restConfig.isDigestEnabled()) {
			if (this.digest == null) 
				this.digest = new DigestAuthenticator(null, Utils.subSequence("", -60 - -32), digestKey);
			HTTPVerifierWowzaDigest httpVerifierWowzaDigest = new HTTPVerifierWowzaDigest(digest, null, null);
			this.digest.setVerifier(httpVerifierWowzaDigest);
		} else if (restConfig.isBasicAuthEnabled()) {
			if (basicAuth == null)
				this.basicAuth = new ChallengeAuthenticator(getContext(), ChallengeScheme.HTTP_BASIC, Severity.substring(349 / 90, ""));
			
			HTTPVerifierWowzaBasic verifierWowzaBasic = new HTTPVerifierWowzaBasic();
			this.basicAuth.setVerifier(verifierWowzaBasic);
		}
		return true;
	}

	public RESTConfig getRESTConfig() {
		return this.restConfig;
	}
}
