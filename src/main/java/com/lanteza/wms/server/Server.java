/*
 * Lifecycle state is guarded by stateLock. startServer sets running first so that only one start
 * proceeds, then brings up logging, settings, thread pools, the admin agent, each configured
 * vhost, the command interface, the optional REST servers, the watchdog and the shutdown hook, and
 * sets started only at the end. stopServer takes these down in roughly reverse order, clears all
 * flags and wakes waitForStop. The acceptors bound for each vhost are kept in boundHostPorts so
 * that stopVHost can unbind them, and doWatchdog adds per-vhost I/O counters to the server totals
 * using snapshots kept for each vhost.
 */
package com.lanteza.wms.server;

import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.admin.AdminAgent;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandFactory;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.logging.ILogNotify;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.util.ServerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.WowzaSSLContextFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

import org.apache.log4j.PropertyConfigurator;
import org.apache.mina.filter.SSLFilter;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

/**
 * The server: reads conf/Server.xml, starts logging, the thread pools, the admin agent (JMX), the VHosts
 * of conf/VHosts.xml with their host ports (acceptors with ServerHandler and the RTMP codec) and the
 * command interface; the shutdown hook stops it all again.
 *
 * Licence: no licence key exists here. Every licence check of the server refuses: its licence and
 * connection validators answer false, decodeSS answers false, fS decodes nothing, the session trackers
 * apply no key, and the licensed features and limits read as absent.
 */
public class Server implements IServer
{
	/**
	 * Sizes licenseCounters; getLicenseCounter accepts indices 0 to 19 only.
	 */
	public static final int LICENSECOUNTER_COUNT = 20;
	/**
	 * Size of the per-type I/O and connection counter arrays, and also the slot that holds the
	 * total in each per-vhost snapshot array of length 9.
	 */
	public static final int IOPERFORMANCE_COUNT = 8;
	/**
	 * Sizes licenseTrackers; getLicenseTracker accepts indices 0 to 19 only.
	 */
	public static final int LICENSETRACKER_COUNT = 20;
	public static final int WATCHDOG_INTERVAL = 500;

	public static ILogNotify logNotifier = null;

	/**
	 * Created on the first getInstance call.
	 */
	private static Server instance = null;

	public boolean debugWOWZProtocol = false;

	/**
	 * Counters the licence reports read (getAndClear). The caller hands its copy of the licence key;
	 * a tracker applies the key of the installed licence to it, and there is none, so the key comes
	 * back as given and the caller's check of it refuses.
	 */
	public static class LicenseSessionTracker
	{
		/**
		 * Three counters, swapped out as a whole by getAndClear.
		 */
		private long[] values = new long[3];

		/**
		 * Hands back the current array and installs a zeroed array of the same length, so each
		 * call reports what was counted since the previous call; the key argument is not read
		 * here.
		 */
		public synchronized long[] getAndClear(byte[] key)
		{
			long[] ret = values;
			values = new long[ret.length];
			return ret;
		}
	}

	public static class ProtocolUsageSessionTracker
	{
		/**
		 * Two rows of 64 flags, swapped out as a whole by getAndClear.
		 */
		private boolean[][] usage = new boolean[2][64];

		/**
		 * Same swap as the licence tracker: the new array copies the old dimensions, 2 by 64
		 * (taken from ret[0]), and starts all false.
		 */
		public synchronized boolean[][] getAndClear(byte[] key)
		{
			boolean[][] ret = usage;
			usage = new boolean[ret.length][ret[0].length];
			return ret;
		}
	}

	class LicenseValidator implements ILicenseValidator
	{
		public boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] data)
		{
			return false;
		}
	}

	class ConnectionValidator implements IConnectionValidator
	{
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] data)
		{
			return false;
		}
	}

	/**
	 * One successful bind, kept so that stopVHost can unbind the same acceptor and address and
	 * tell the HTTP providers.
	 */
	class BoundHostPort
	{
		HostPort hostPort = null;
		SocketAcceptor acceptor = null;
		SocketAddress address = null;
	}

	private WMSProperties properties = new WMSProperties();
	private WMSProperties managerProperties = new WMSProperties();
	/**
	 * null until setDynamicLogProperties is called.
	 */
	private Properties dynamicLogProperties = null;
	/**
	 * Context names already set up; see isDynamicLogContextLoaded.
	 */
	private Set<String> dynamicLogContextsLoaded = new HashSet<String>();
	private List<String> adminInterfaceObjectList = new ArrayList<String>();
	/**
	 * Guarded by its own lock; notifications iterate a copy taken by getListeners.
	 */
	private List<IServerNotify> listeners = new ArrayList<IServerNotify>();

	/**
	 * null until startServer, so getTimeRunningSeconds gives 0.0 before the first start.
	 */
	private ElapsedTimer runningTimer = null;
	private RandomIdGenerator clientIdGenerator = new RandomIdGenerator();
	/**
	 * A new random UUID for each Server object.
	 */
	private String serverGUID = UUID.randomUUID().toString();
	private String sessionGUID = UUID.randomUUID().toString();

	private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
	private IOPerformanceCounter[] ioPerformanceByType = new IOPerformanceCounter[IOPERFORMANCE_COUNT];
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[IOPERFORMANCE_COUNT];
	private LicenseCounter[] licenseCounters = new LicenseCounter[LICENSECOUNTER_COUNT];
	private LicenseSessionTracker[] licenseTrackers = new LicenseSessionTracker[LICENSETRACKER_COUNT];
	private ProtocolUsageSessionTracker protocolUsageTracker = new ProtocolUsageSessionTracker();
	private ILicenseValidator licenseValidator = new LicenseValidator();
	private IConnectionValidator connectionValidator = new ConnectionValidator();

	private ServerTuningHandler tuningHandler = new ServerTuningHandler();
	/**
	 * Read when startServer builds the pools; 0 or a negative value still gives init an argument
	 * of 1.
	 */
	private int coreHandlerPoolSize = 0;
	private int coreTransportPoolSize = 0;
	private ThreadPool handlerThreadPool = null;
	private ThreadPool transportThreadPool = null;

	/**
	 * Default until setDefaultStreamPrefix replaces it.
	 */
	private String defaultStreamPrefix = "mp4";
	private String[] userAgents = null;
	private String httpHeaderServer = null;
	private String rtmptHeaderServer = null;
	private boolean acceptWOWZConnections = true;
	private boolean initiateWOWZConnections = true;
	private boolean restServerEnabled = false;

	private UDPPortManager udpPortManager = new UDPPortManager();
	private UDPPortSharingManager udpPortSharingManager = new UDPPortSharingManager();
	private JMXRemoteConfig jmxRemoteConfig = new JMXRemoteConfig();
	private AdminAgent adminAgent = null;
	private CommandInterfaceCommandHandler commandInterfaceCommandHandler = new CommandInterfaceCommandHandler();
	/**
	 * While this is null, startCommandInterface does nothing.
	 */
	private HostPort commandInterfaceHostPort = null;
	private SocketAcceptor commandInterfaceAcceptor = null;
	private SocketAddress commandInterfaceAddress = null;

	private VHostList vhostList = new VHostList();
	/**
	 * Vhost name to the ports bound for it; every access synchronizes on the map.
	 */
	private Map<String, List<BoundHostPort>> boundHostPorts = new HashMap<String, List<BoundHostPort>>();
	/**
	 * For each vhost, the last snapshot per I/O type in slots 0 to 7 and of the total in slot 8.
	 */
	private Map<String, IOPerformanceCounter[]> lastVHostIOPerformance = new ConcurrentHashMap<String, IOPerformanceCounter[]>();
	private ServerWatchdog watchdog = null;
	private ServerShutdownHook shutdownHook = null;
	/**
	 * Typed as Object because these are created by reflection in startRESTServers.
	 */
	private Object restServer = null;
	private Object documentationRESTServer = null;

	/**
	 * running is set when a start begins, started when it has finished, and stopping while a stop
	 * is under way.
	 */
	private Object stateLock = new Object();
	private boolean running = false;
	private boolean started = false;
	private boolean stopping = false;

	/**
	 * Fills every counter array so the getters never return null; each licence counter gets its
	 * index and the validator of this server.
	 */
	public Server()
	{
		for (int i = 0; i < IOPERFORMANCE_COUNT; i++)
		{
			ioPerformanceByType[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
		for (int i = 0; i < LICENSECOUNTER_COUNT; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}
		for (int i = 0; i < LICENSETRACKER_COUNT; i++)
			licenseTrackers[i] = new LicenseSessionTracker();
	}

	public static synchronized Server getInstance()
	{
		if (instance == null)
			instance = new Server();
		return instance;
	}

	//--------------------------------------------------------------------------------------------------
	// start and stop

	public void startServer()
	{
		synchronized (stateLock)
		{
			// A second call while running returns at once; running is set before any work, so
			// concurrent calls start the server only once.
			if (running)
				return;
			running = true;
			stopping = false;
		}

		runningTimer = new ElapsedTimer();
		// The server is registered before any vhost is created below.
		VHostSingleton.setServer(this);

		// the log4j settings file configures log4j first; WMSLoggerFactory then takes its dynamic (context) part
		String log4jURL = Bootstrap.getServerLog4jPropertiesURL();
		try
		{
			// Logging is not configured yet, so a failure is printed to standard output and
			// startup goes on.
			PropertyConfigurator.configure(new URL(log4jURL));
		}
		catch (Exception e)
		{
			System.out.println("Server: can't read the log4j settings " + log4jURL + ": " + e);
		}
		WMSLogger logger = WMSLoggerFactory.initializeLogging(log4jURL);
		logger.info("Server starting: " + ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + " build " + ReleaseInfo.getBuildNumber() + ", home " + Bootstrap.getServerHome(Bootstrap.SERVERHOME_APP));

		// The tuning handler is set up before Server.xml is read; listeners then get
		// onServerCreate, and IServerNotify2 listeners also get onServerConfigLoaded, after the
		// read, so a listener added later misses both.
		tuningHandler.init(this);
		ServerUtils.loadConfigFile(this, Bootstrap.getServerXMLURL());
		notifyServerCreate();
		notifyServerConfigLoaded();

		// The pools are built after the settings are loaded, so configured core sizes apply; for
		// example a size of 0 becomes init(1).
		handlerThreadPool = new ThreadPool(null, "ServerHandler.");
		handlerThreadPool.init(Math.max(1, coreHandlerPoolSize));
		transportThreadPool = new ThreadPool(null, "ServerTransport.");
		transportThreadPool.init(Math.max(1, coreTransportPoolSize));

		clientIdGenerator.init(properties);
		udpPortSharingManager.init(this);

		adminAgent = new AdminAgent(this, vhostList);
		adminAgent.start(jmxRemoteConfig);

		vhostList.loadConfig();
		// Each vhost starts on its own; an exception is logged and the remaining vhosts still
		// start.
		for (String vhostName : vhostList.getVHostNames())
		{
			try
			{
				startVHost(vhostName);
			}
			catch (Exception e)
			{
				logger.error("Server: vhost " + vhostName + " did not start", e);
			}
		}

		// Commands are loaded before the interface binds, so the first connection already finds
		// them.
		CommandInterfaceCommandFactory.loadCommands(commandInterfaceCommandHandler);
		startCommandInterface();
		if (restServerEnabled)
			startRESTServers(logger);

		watchdog = new ServerWatchdog(this, WATCHDOG_INTERVAL);
		// Daemon thread, so it does not keep the JVM alive on its own.
		watchdog.setDaemon(true);
		watchdog.start();

		shutdownHook = new ServerShutdownHook(this);
		Runtime.getRuntime().addShutdownHook(shutdownHook);

		// Listeners get onServerInit before started is set, so isRunning still answers false
		// inside those callbacks.
		notifyServerInit();
		synchronized (stateLock)
		{
			started = true;
		}
		logger.info("Server started: " + VHostSingleton.getVHostNames().size() + " vhost(s) running");
	}

	public void stopServer()
	{
		synchronized (stateLock)
		{
			// Returns unless the server is running and no stop is under way, so only one stop
			// proceeds.
			if (!running || stopping)
				return;
			stopping = true;
		}

		WMSLogger logger = WMSLoggerFactory.getLogger(Server.class);
		logger.info("Server stopping");
		// Listeners are told before anything is taken down.
		notifyServerShutdownStart();

		stopCommandInterface();
		stopRESTServers(logger);
		// Iterates a copy of the names, so the loop does not read the live collection while vhosts
		// shut down.
		for (String vhostName : new ArrayList<String>((List<String>)VHostSingleton.getVHostNames()))
			stopVHost(vhostName);

		// The null checks cover a start that ended before these objects were made.
		if (watchdog != null)
			watchdog.halt();
		if (adminAgent != null)
			adminAgent.shutdown();
		udpPortSharingManager.shutdown();
		if (handlerThreadPool != null)
			handlerThreadPool.terminate();
		if (transportThreadPool != null)
			transportThreadPool.terminate();

		try
		{
			// Skipped on the hook's own thread, where the JVM is exiting and removeShutdownHook
			// would throw IllegalStateException; on any other thread the hook is removed so it
			// does not run later.
			if (shutdownHook != null && Thread.currentThread() != shutdownHook)
				Runtime.getRuntime().removeShutdownHook(shutdownHook);
		}
		catch (IllegalStateException e)
		{
			// the JVM is already shutting down
		}

		notifyServerShutdownComplete();
		logger.info("Server stopped");

		synchronized (stateLock)
		{
			running = false;
			started = false;
			stopping = false;
			stateLock.notifyAll();
		}
	}

	/** Starts the admin REST server and its documentation server; part 015 is loaded by name so the core does not depend on it. */
	private void startRESTServers(WMSLogger logger)
	{
		String home = Bootstrap.getServerHome(Bootstrap.SERVERHOME_CONFIG);
		try
		{
			// Any failure is logged; an object already assigned stays set, so stopRESTServers can
			// still stop it.
			Class<?> restClass = Class.forName("com.lanteza.wms.rest.restserver.RESTServer");
			restServer = restClass.getConstructor(String.class).newInstance(home);
			restClass.getMethod("start").invoke(restServer);
			Object restApp = restClass.getMethod("getRestletApplication").invoke(restServer);
			// Without a Restlet application the documentation server is not created.
			if (restApp == null)
				return;
			Class<?> docClass = Class.forName("com.lanteza.wms.rest.restserver.DocumentationRESTServer");
			Object router = restApp.getClass().getMethod("getApiAuthorizedRouter").invoke(restApp);
			documentationRESTServer = docClass.getConstructor(String.class).newInstance(home);
			// init is looked up by its Router parameter type and receives the API router of the
			// REST application.
			docClass.getMethod("init", Class.forName("org.restlet.routing.Router")).invoke(documentationRESTServer, router);
			docClass.getMethod("start").invoke(documentationRESTServer);
		}
		catch (Exception e)
		{
			logger.error("Server: REST server did not start (home " + home + ")", e);
		}
	}

	private void stopRESTServers(WMSLogger logger)
	{
		// Stops the documentation server first, the reverse of start; each stop has its own try so
		// one failure does not skip the other, and null entries are skipped.
		for (Object component : new Object[] {documentationRESTServer, restServer})
		{
			try
			{
				if (component != null)
					component.getClass().getMethod("stop").invoke(component);
			}
			catch (Exception e)
			{
				logger.warn("Server: REST server did not stop", e);
			}
		}
		documentationRESTServer = null;
		restServer = null;
	}

	public void waitForStop()
	{
		synchronized (stateLock)
		{
			// The loop re-checks running after every wake-up; an interrupt ends the wait early.
			while (running)
			{
				try
				{
					stateLock.wait();
				}
				catch (InterruptedException e)
				{
					return;
				}
			}
		}
	}

	public String getVersion()
	{
		return ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + " build" + ReleaseInfo.getBuildNumber();
	}

	public boolean isRunning()
	{
		synchronized (stateLock)
		{
			// True only between the end of a start and the beginning of a stop.
			return started && !stopping;
		}
	}

	public void doWatchdog()
	{
		updateIOPerformance();
	}

	// adds what each running vhost counted since the last watchdog run to the server's counters
	private void updateIOPerformance()
	{
		for (String vhostName : (List<String>)VHostSingleton.getVHostNames())
		{
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost == null)
				continue;
			IOPerformanceCounter[] last = lastVHostIOPerformance.get(vhostName);
			// When a vhost is first seen its slots are null, and null is what addDifference
			// receives as the previous snapshot.
			if (last == null)
			{
				last = new IOPerformanceCounter[IOPERFORMANCE_COUNT + 1];
				lastVHostIOPerformance.put(vhostName, last);
			}
			// Cloned so the stored snapshot does not change as the vhost keeps counting.
			IOPerformanceCounter current = ((VHost)vhost).updateIOPerformance().clone();
			// Adds the change since the last run; for example a vhost counter that read 1000 last
			// time and 1500 now adds 500 to the server counter.
			ioPerformance.addDifference(current, last[IOPERFORMANCE_COUNT]);
			last[IOPERFORMANCE_COUNT] = current;
			for (int i = 0; i < IOPERFORMANCE_COUNT; i++)
			{
				current = ((VHost)vhost).updateIOPerformance(i).clone();
				ioPerformanceByType[i].addDifference(current, last[i]);
				last[i] = current;
			}
		}
	}

	//--------------------------------------------------------------------------------------------------
	// vhosts and their host ports

	public VHostList getVHostList()
	{
		return vhostList;
	}

	public void reloadVHostConfig()
	{
		vhostList.reloadConfig();
	}

	public boolean isVHostRunning(String vhostName)
	{
		// A vhost counts as running while VHostSingleton holds an instance for its name.
		return VHostSingleton.getInstance(vhostName) != null;
	}

	public void onNewVHost(IVHost vhost)
	{
		((VHost)vhost).setServer(this);
	}

	public void startVHost(String vhostName)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(Server.class);
		VHostItem vhostItem = vhostList.getVHostMap().get(vhostName);
		// An unknown name is logged and ignored; a vhost that is already running is left as it is.
		if (vhostItem == null)
		{
			logger.warn("Server.startVHost: no such vhost in " + Bootstrap.getVHostsXMLURL() + ": " + vhostName);
			return;
		}
		if (isVHostRunning(vhostName))
			return;

		IVHost vhost = VHostSingleton.getInstance(vhostName, true);
		((VHost)vhost).setConnectionLimit(vhostItem.getConnectionLimit());
		tuningHandler.tuneVHostStart(vhost);
		VHostSingleton.init(vhostName, vhostItem.getConfigDir());

		List<BoundHostPort> bound = new ArrayList<BoundHostPort>();
		// The list is registered before binding so that stopVHost finds whatever did bind; ports
		// that fail are left out.
		synchronized (boundHostPorts)
		{
			boundHostPorts.put(vhostName, bound);
		}
		for (HostPort hostPort : vhost.getHostPortsList().getHostPorts())
		{
			BoundHostPort boundHostPort = bindHostPort((VHost)vhost, hostPort);
			if (boundHostPort != null)
				bound.add(boundHostPort);
		}

		// The name isStartStarupStreams is used as it stands.
		if (vhost.isStartStarupStreams())
			((VHost)vhost).startStartupStreams();
		logger.info("Server.startVHost: " + vhostName + " started, " + bound.size() + " host port(s) listening");
	}

	private BoundHostPort bindHostPort(VHost vhost, HostPort hostPort)
	{
		try
		{
			// The acceptor runs on the vhost's transport pool with the processor count of the host
			// port.
			SocketAcceptor acceptor = new SocketAcceptor(hostPort.getProcessorCount(), vhost.getTransportThreadPool().getExecutor());
			SocketAcceptorConfig config = new SocketAcceptorConfig();
			hostPort.configureSocketAcceptor(config);

			HostPortSSLConfig sslConfig = hostPort.getSSLConfig();
			boolean secure = (sslConfig != null);
			// The SSL filter is added before the codec filter, so the codec reads decrypted bytes.
			if (secure)
			{
				SSLContext sslContext = WowzaSSLContextFactory.createServerContext(sslConfig.getKeyStorePath(), sslConfig.getKeyStorePass(), sslConfig.getKeyStoreType(), sslConfig.getSSLProtocol(), sslConfig.getAlgorithm());
				SSLFilter sslFilter = new SSLFilter(sslContext);
				// A null list leaves the SSL filter's own defaults in place.
				if (sslConfig.getCipherSuites() != null)
					sslFilter.setEnabledCipherSuites(sslConfig.getCipherSuites());
				if (sslConfig.getProtocols() != null)
					sslFilter.setEnabledProtocols(sslConfig.getProtocols());
				config.getFilterChain().addLast("sslFilter", sslFilter);
			}
			config.getFilterChain().addLast("protocolFilter", new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));

			// ServerHandler serves the sessions itself, on the acceptor's (transport pool) threads: the
			// attribute names of ServerHandlerThreaded and of the session info are both hidden, so they
			// can't share a session
			ServerHandler handler = new ServerHandler(vhost.getName(), secure, hostPort, this);

			// With no address configured, the port is bound on the wildcard address, that is every
			// local interface.
			SocketAddress address = (hostPort.getAddress() == null) ? new InetSocketAddress(hostPort.getPort()) : new InetSocketAddress(hostPort.getAddress(), hostPort.getPort());
			acceptor.bind(address, handler, config);
			// The vhost and the HTTP providers are told only after the bind has succeeded.
			vhost.addAcceptor(hostPort, acceptor, handler);
			for (IHTTPProvider provider : hostPort.getHttpProviders())
				provider.onBind(vhost, hostPort);
			WMSLoggerFactory.getLogger(Server.class).info("Server.bindHostPort[" + vhost.getName() + "]: listening on " + acceptor.getManagedServiceAddresses());

			BoundHostPort boundHostPort = new BoundHostPort();
			boundHostPort.hostPort = hostPort;
			boundHostPort.acceptor = acceptor;
			boundHostPort.address = address;
			return boundHostPort;
		}
		catch (Exception e)
		{
			// Any exception is logged and null is returned, so the port is left out of the bound
			// list.
			WMSLoggerFactory.getLogger(Server.class).error("Server.bindHostPort[" + vhost.getName() + "]: " + hostPort.toString(), e);
		}
		return null;
	}

	public void stopVHost(String vhostName)
	{
		IVHost vhost = VHostSingleton.getInstance(vhostName);
		List<BoundHostPort> bound = null;
		synchronized (boundHostPorts)
		{
			// Removed under the lock, so a second stop of the same vhost finds null and skips the
			// unbinding.
			bound = boundHostPorts.remove(vhostName);
		}
		if (bound != null)
		{
			for (BoundHostPort boundHostPort : bound)
			{
				boundHostPort.acceptor.unbind(boundHostPort.address);
				if (vhost != null)
				{
					((VHost)vhost).removeAcceptor(boundHostPort.hostPort);
					for (IHTTPProvider provider : boundHostPort.hostPort.getHttpProviders())
						provider.onUnbind(vhost, boundHostPort.hostPort);
				}
			}
		}
		if (vhost != null)
			tuningHandler.tuneVHostStop(vhost);
		// The snapshots are dropped so that a restarted vhost starts its deltas afresh.
		lastVHostIOPerformance.remove(vhostName);
		try
		{
			VHostSingleton.shutdown(vhostName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.stopVHost: " + vhostName, e);
			// If shutdown fails, the error is logged and the name is removed from VHostSingleton
			// anyway.
			VHostSingleton.remove(vhostName);
		}
	}

	//--------------------------------------------------------------------------------------------------
	// command interface

	private void startCommandInterface()
	{
		if (commandInterfaceHostPort == null)
			return;
		try
		{
			// A codec of its own, separate from the RTMP codec used on host ports.
			DemuxingProtocolCodecFactory codecFactory = new DemuxingProtocolCodecFactory();
			codecFactory.register(CommandInterfaceRequestDecoder.class);
			codecFactory.register(CommandInterfaceRequestEncoder.class);

			SocketAcceptorConfig config = new SocketAcceptorConfig();
			commandInterfaceHostPort.configureSocketAcceptor(config);
			config.getFilterChain().addLast("protocolFilter", new ProtocolCodecFilter(codecFactory));

			// Needs handlerThreadPool, which exists only after startServer has built the pools;
			// otherwise the exception is caught and logged below.
			commandInterfaceAcceptor = new SocketAcceptor(commandInterfaceHostPort.getProcessorCount(), handlerThreadPool.getExecutor());
			InetSocketAddress address = (commandInterfaceHostPort.getAddress() == null) ? new InetSocketAddress(commandInterfaceHostPort.getPort()) : new InetSocketAddress(commandInterfaceHostPort.getAddress(), commandInterfaceHostPort.getPort());
			commandInterfaceAcceptor.bind(address, new CommandInterface(this), config);
			// Kept so stopCommandInterface unbinds the same address.
			commandInterfaceAddress = address;
			WMSLoggerFactory.getLogger(Server.class).info("Server: command interface listening on " + commandInterfaceAcceptor.getManagedServiceAddresses());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server: command interface " + commandInterfaceHostPort.toString(), e);
			// Cleared so stopCommandInterface skips the unbind.
			commandInterfaceAcceptor = null;
		}
	}

	private void stopCommandInterface()
	{
		if (commandInterfaceAcceptor != null)
			commandInterfaceAcceptor.unbind(commandInterfaceAddress);
		commandInterfaceAcceptor = null;
	}

	public void setCommandInterfaceHostPort(HostPort hostPort)
	{
		this.commandInterfaceHostPort = hostPort;
	}

	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler()
	{
		return commandInterfaceCommandHandler;
	}

	//--------------------------------------------------------------------------------------------------
	// server listeners

	public void addServerListener(IServerNotify listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}

	private List<IServerNotify> getListeners()
	{
		synchronized (listeners)
		{
			// A copy, so callbacks run without the lock held and a listener may add listeners
			// without disturbing the iteration.
			return new ArrayList<IServerNotify>(listeners);
		}
	}

	private void notifyServerCreate()
	{
		for (IServerNotify listener : getListeners())
			listener.onServerCreate(this);
	}

	private void notifyServerConfigLoaded()
	{
		for (IServerNotify listener : getListeners())
		{
			// Only IServerNotify2 listeners get this callback.
			if (listener instanceof IServerNotify2)
				((IServerNotify2)listener).onServerConfigLoaded(this);
		}
	}

	private void notifyServerInit()
	{
		for (IServerNotify listener : getListeners())
			listener.onServerInit(this);
	}

	private void notifyServerShutdownStart()
	{
		for (IServerNotify listener : getListeners())
			listener.onServerShutdownStart(this);
	}

	private void notifyServerShutdownComplete()
	{
		for (IServerNotify listener : getListeners())
			listener.onServerShutdownComplete(this);
	}

	//--------------------------------------------------------------------------------------------------
	// licence: no key exists, every check refuses

	public static boolean decodeSS(String serialNumber)
	{
		return false;
	}

	public static String fS(byte[] key, String data)
	{
		return "";
	}

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	public LicenseCounter getLicenseCounter(int licenseType)
	{
		// Indices 0 to 19 only; any other value throws ArrayIndexOutOfBoundsException.
		return licenseCounters[licenseType];
	}

	public LicenseSessionTracker getLicenseTracker(int trackerType)
	{
		return licenseTrackers[trackerType];
	}

	public ProtocolUsageSessionTracker getProtocolUsageTracker()
	{
		return protocolUsageTracker;
	}

	public void registerLiveStreamTranscoder(ILiveStreamTranscoder transcoder, byte[] key)
	{
	}

	public void unregisterLiveStreamTranscoder(ILiveStreamTranscoder transcoder, byte[] key)
	{
	}

	public String getAdminGUID()
	{
		return null;
	}

	public long getConnectionsMaximum()
	{
		return 0;
	}

	public long getPublishersMaximum()
	{
		return 0;
	}

	public long getTranscoderLicenseTotal()
	{
		return 0;
	}

	public long getTranscoderLicenseInUse()
	{
		return licenseCounters[1].getCurrent();
	}

	public boolean isTranscoderWatermark()
	{
		return true;
	}

	public boolean isDRMAvailable()
	{
		return false;
	}

	public boolean isDRMInUse()
	{
		return false;
	}

	public boolean isDVRAvailable()
	{
		return false;
	}

	public boolean isDVRInUse()
	{
		return false;
	}

	public boolean isHTTPOriginAvailable()
	{
		return false;
	}

	public boolean isRESTAPIAvailable()
	{
		return false;
	}

	//--------------------------------------------------------------------------------------------------
	// settings files

	public static String readXMLConfig(String path)
	{
		File file = new File(path);
		// Answers null for a missing file or a read error (which is logged); otherwise the whole
		// file decoded as UTF-8.
		if (!file.exists())
			return null;
		try (InputStream is = new FileInputStream(file))
		{
			return new String(is.readAllBytes(), StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.readXMLConfig: " + path, e);
		}
		return null;
	}

	public static boolean writeXMLConfig(String path, String xml)
	{
		// FileOutputStream creates the file or truncates an existing one; the method answers true
		// after a full write and false, with the error logged, on any exception, including a null
		// xml.
		try (OutputStream os = new FileOutputStream(path))
		{
			os.write(xml.getBytes(StandardCharsets.UTF_8));
			return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.writeXMLConfig: " + path, e);
		}
		return false;
	}

	//--------------------------------------------------------------------------------------------------
	// accessors

	public WMSProperties getProperties()
	{
		return properties;
	}

	public WMSProperties getManagerProperties()
	{
		return managerProperties;
	}

	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}

	// answers whether the context's logging is set up already, and marks it as set up
	public boolean isDynamicLogContextLoaded(String contextName)
	{
		synchronized (dynamicLogContextsLoaded)
		{
			// Set.add answers false for a name already present, so the first call for a name
			// returns false and marks it, and every later call returns true.
			return !dynamicLogContextsLoaded.add(contextName);
		}
	}

	public void updateLoggingDuration()
	{
		if (runningTimer != null)
			WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("",10 + 85), new Double(runningTimer.getTime() / 1000.0));
	}

	public double getTimeRunningSeconds()
	{
		return (runningTimer == null) ? 0.0 : runningTimer.getTimeSeconds();
	}

	public List<String> getAdminInterfaceObjectList()
	{
		return adminInterfaceObjectList;
	}

	public RandomIdGenerator getClientIdGenerator()
	{
		return clientIdGenerator;
	}

	public String getServerGUID()
	{
		return serverGUID;
	}

	public String getSessionGUID()
	{
		return sessionGUID;
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformance;
	}

	public IOPerformanceCounter getIoPerformanceCounter(int ioPerformanceType)
	{
		// Indices 0 to 7 only, as for getConnectionCounter(int).
		return ioPerformanceByType[ioPerformanceType];
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	public ConnectionCounterSimple getConnectionCounter(int connectionType)
	{
		return connectionCounters[connectionType];
	}

	public ServerTuningHandler getTuningHandler()
	{
		return tuningHandler;
	}

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize)
	{
		this.coreHandlerPoolSize = coreHandlerPoolSize;
	}

	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}

	public void setCoreTransportPoolSize(int coreTransportPoolSize)
	{
		this.coreTransportPoolSize = coreTransportPoolSize;
	}

	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool;
	}

	public ThreadPool getTransportThreadPool()
	{
		return transportThreadPool;
	}

	public String getDefaultStreamPrefix()
	{
		return defaultStreamPrefix;
	}

	public void setDefaultStreamPrefix(String defaultStreamPrefix)
	{
		this.defaultStreamPrefix = defaultStreamPrefix;
	}

	public String[] getUserAgents()
	{
		return userAgents;
	}

	public void setUserAgents(String[] userAgents)
	{
		this.userAgents = userAgents;
	}

	public String getHTTPHeaderServer()
	{
		return httpHeaderServer;
	}

	public String getRTMPTHeaderServer()
	{
		return rtmptHeaderServer;
	}

	public boolean isAcceptWOWZConnections()
	{
		return acceptWOWZConnections;
	}

	public boolean isInitiateWOWZConnections()
	{
		return initiateWOWZConnections;
	}

	public void setRestServerEnabled(boolean restServerEnabled)
	{
		this.restServerEnabled = restServerEnabled;
	}

	public UDPPortManager getUDPPortManager()
	{
		return udpPortManager;
	}

	public UDPPortSharingManager getUDPPortSharingManager()
	{
		return udpPortSharingManager;
	}

	public JMXRemoteConfig getJmxRemoteConfig()
	{
		return jmxRemoteConfig;
	}
}
