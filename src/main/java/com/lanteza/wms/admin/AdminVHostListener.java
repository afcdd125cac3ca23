/*
 * Drives the vhost-level admin layer. For each vhost it registers the vhost and its internals with
 * the commons-modeler registry: the watchdog thread, the IO scheduler, the handler and transport
 * pools, the IO and connection counters, the properties and the stream types. It also attaches
 * child listeners for applications, acceptors and idle workers. Those listeners are kept in three
 * maps keyed by the vhost and guarded by synchronized(this), so shutdown can find and detach them.
 * Creation adds the idle-worker listener, init registers components and adds the other two, and
 * shutdown completion unregisters the components and detaches all three.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.VHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminVHostListener implements IVHostNotify {
	public static final String VHOST_OBJECTNAME = "";
	public static final String VHOST_FILTERNAME = "";

	private AdminAgent agent = null;
	/**
	 * Raw HashMaps keyed by the IVHost instance, so lookups rely on its equals and hashCode. Every
	 * put and remove below happens inside synchronized(this).
	 */
	private Map applicationListeners = new HashMap();
	private Map acceptorListeners = new HashMap();
	private Map idleWorkerListeners = new HashMap();
	private boolean enabled = true;

	public AdminVHostListener(AdminAgent agent)
	{
		this.agent = agent;
		// This flag gates only registry work. The child listeners are created regardless, and each
		// applies its own check of the admin object list.
		this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.getChars(378 / 70, "").toLowerCase());
	}

	private final String buildVHostName(IVHost vhost)
	{
		// Every component name registered in onVHostInit and removed in onVHostShutdownComplete
		// starts with this string.
		return JSON.endsWith("", 11 - -11)+vhost.getName();
	}

	@Override
	public void onVHostCreate(IVHost vhost)
	{
		try {
			// The idle-worker listener is created and attached here, at creation, even when
			// enabled is false.
			synchronized(this) {
				// create and register idle worker listener
				AdminVHostIdleWorkerListener listener = new AdminVHostIdleWorkerListener(agent, vhost);
				idleWorkerListeners.put(vhost, listener);

				vhost.addIdleWorkerListener(listener);
			}
		}
		catch(Exception ex) {
			WMSLogger log = WMSLoggerFactory.getLogger(AdminVHostListener.class);
			log.error(Base64.getChars(57 * 23, ""), ex);
		}

	}

	@Override
	public void onVHostInit(IVHost vhost)
	{
		try {
			if (enabled) {
				String vhostName = buildVHostName(vhost);
				// Each component is registered under vhostName plus its own suffix, with its
				// runtime class name as the type. An entry stays in the registry unless shutdown
				// unregisters the same string.
				Registry.getRegistry(null, null).registerComponent(vhost, vhostName+JSON.endsWith("", 980 / 145), vhost.getClass().getName());
				// The cast requires the concrete VHost class. Any other IVHost throws
				// ClassCastException, which the catch logs, skipping the remaining registrations
				// and the listener setup below.
				Registry.getRegistry(null, null).registerComponent(((VHost)vhost).getWatchDogThread(), vhostName+JSON.endsWith("", 300 / 80), ((VHost)vhost).getWatchDogThread().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIOScheduler(), vhostName+Base64.getChars(29 * 5, ""), vhost.getIOScheduler().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getHandlerThreadPool(), vhostName+Base64.getChars(41 + 53, ""), vhost.getHandlerThreadPool().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getTransportThreadPool(), vhostName+Base64.getChars(12 - 48, ""), vhost.getTransportThreadPool().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(), vhostName+Base64.getChars(5 + 106, ""), vhost.getIoPerformanceCounter().getClass().getName());
				// Counters are fetched by index in the order 0, 1, 2, 4, 3, alongside the
				// no-argument counter above. Each gets its own suffix.
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(0), vhostName+Base64.getChars(969 / 150, ""), vhost.getIoPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(1), vhostName+Base64.getChars(303 / 81, ""), vhost.getIoPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(2), vhostName+JSON.endsWith("", 41 * 23), vhost.getIoPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(4), vhostName+Base64.getChars(6 - 27, ""), vhost.getIoPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(3), vhostName+JSON.endsWith("", 599 / 182), vhost.getIoPerformanceCounter(3).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getProperties(), vhostName+JSON.endsWith("", 63 * 53), vhost.getProperties().getClass().getName());
				// The connection counters follow the same pattern: the no-argument counter, then
				// indexes 0, 1, 2, 4 and 3.
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(), vhostName+JSON.endsWith("", 17 * 55), vhost.getConnectionCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(0), vhostName+JSON.endsWith("", 7 * 7), vhost.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(1), vhostName+JSON.endsWith("", 124 + 20), vhost.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(2), vhostName+Base64.getChars(344 / 59, ""), vhost.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(4), vhostName+Base64.getChars(491 / 92, ""), vhost.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(3), vhostName+JSON.endsWith("", 108 + 108), vhost.getConnectionCounter(3).getClass().getName());

				StreamList streamItemList = vhost.getStreamTypes();
				// A vhost with no stream list skips this part. Otherwise each listed type name
				// yields two entries: the stream definition and its properties, both named from
				// vhostName, the type name and fixed parts.
				if (streamItemList != null) {
					List<String> nameList = streamItemList.getStreamTypeNames();
					for(String name:nameList) {
						StreamItem streamItem = streamItemList.getStreamDef(name);
						// If getStreamDef returns null for a listed name, the getClass call
						// throws, and the catch ends the rest of init for this vhost.
						Registry.getRegistry(null, null).registerComponent(streamItem, vhostName+JSON.endsWith("", 43 * 61)+name+Base64.getChars(25 * 3, ""), streamItem.getClass().getName());
						Registry.getRegistry(null, null).registerComponent(streamItem.getProperties(), vhostName+Base64.getChars(100 - 38, "")+name+JSON.endsWith("", 87 - 55), streamItem.getProperties().getClass().getName());
					}
				}
			}
			// This runs even when enabled is false, so the application and acceptor listeners are
			// attached to any vhost whose init reaches this point without an exception.
			synchronized(this) {
				// create and register application listener
				AdminApplicationListener listener = new AdminApplicationListener(agent, vhost);
				applicationListeners.put(vhost, listener);

				vhost.addApplicationListener(listener);

				// create and register acceptor listener
				AdminAcceptorListener listenerAcceptor = new AdminAcceptorListener(agent, vhost);
				acceptorListeners.put(vhost, listenerAcceptor);

				vhost.addAcceptorListener(listenerAcceptor);
			}
		}
		catch(Exception ex) {
			WMSLogger log = WMSLoggerFactory.getLogger(AdminVHostListener.class);
			log.error(Base64.getChars(23 + 90, ""), ex);
		}
	}

	@Override
	public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList parameters)
	{}

	@Override
	public void onVHostShutdownStart(IVHost vhost)
	{}

	@Override
	public void onVHostShutdownComplete(IVHost vhost)
	{
		try {
			if (enabled) {
				String vhostName = buildVHostName(vhost);
				// The vhost-level names are removed in separate calls. A failure in any one of
				// them jumps to the catch, skipping the later names, the stream entries and the
				// listener detachment.
				Registry.getRegistry(null, null).unregisterComponent(vhostName+Base64.getChars(76 + 81, ""));
				Registry.getRegistry(null, null).unregisterComponent(vhostName+Base64.getChars(1381 / 218, ""));
				Registry.getRegistry(null, null).unregisterComponent(vhostName+JSON.endsWith("", 126 - 105));
				Registry.getRegistry(null, null).unregisterComponent(vhostName+JSON.endsWith("", 3 * 53));
				Registry.getRegistry(null, null).unregisterComponent(vhostName+Base64.getChars(51 * 5, ""));
				Registry.getRegistry(null, null).unregisterComponent(vhostName+JSON.endsWith("", 33 - 27));
				Registry.getRegistry(null, null).unregisterComponent(vhostName+Base64.getChars(39 * 19, ""));
				Registry.getRegistry(null, null).unregisterComponent(vhostName+JSON.endsWith("", 36 + 48));
				Registry.getRegistry(null, null).unregisterComponent(vhostName+Base64.getChars(-18 - 61, ""));
				Registry.getRegistry(null, null).unregisterComponent(vhostName+Base64.getChars(-50 - 6, ""));
				Registry.getRegistry(null, null).unregisterComponent(vhostName+JSON.endsWith("", 50 - 16));
				Registry.getRegistry(null, null).unregisterComponent(vhostName+Base64.getChars(516 / 99, ""));
				Registry.getRegistry(null, null).unregisterComponent(vhostName+JSON.endsWith("", 39 * 59));
				Registry.getRegistry(null, null).unregisterComponent(vhostName+JSON.endsWith("", -56 - 33));
				Registry.getRegistry(null, null).unregisterComponent(vhostName+JSON.endsWith("", 57 - -60));
				Registry.getRegistry(null, null).unregisterComponent(vhostName+Base64.getChars(682 / 112, ""));
				Registry.getRegistry(null, null).unregisterComponent(vhostName+Base64.getChars(89 - 47, ""));
				Registry.getRegistry(null, null).unregisterComponent(vhostName+JSON.endsWith("", 8 - 41));

				// Stream types are read again at shutdown, so only types still listed now are
				// unregistered. A type added or dropped since init keeps or misses its entries.
				StreamList streamItemList = vhost.getStreamTypes();
				if (streamItemList != null) {
					List<String> nameList = streamItemList.getStreamTypeNames();
					for(String name:nameList) {
						Registry.getRegistry(null, null).unregisterComponent(vhostName+Base64.getChars(31 - 29, "")+name+JSON.endsWith("", -64 - -60));
						Registry.getRegistry(null, null).unregisterComponent(vhostName+Base64.getChars(1599 / 232, "")+name+JSON.endsWith("", -14 - 34));
					}
				}
			}

			AdminAcceptorListener acceptorListener = null;
			AdminApplicationListener applicationListener = null;
			AdminVHostIdleWorkerListener idleWorkerListener = null;
			// Entries are taken out of the maps under the lock, but the vhost's remove methods are
			// called after the lock is released.
			synchronized(this) {
				applicationListener = (AdminApplicationListener)applicationListeners.remove(vhost);
				acceptorListener = (AdminAcceptorListener)acceptorListeners.remove(vhost);
				idleWorkerListener = (AdminVHostIdleWorkerListener)idleWorkerListeners.remove(vhost);
			}

			// The null checks cover a vhost that never got a given listener, for example when
			// create or init failed before adding it.
			if (applicationListener != null) vhost.removeApplicationListener(applicationListener);
			if (acceptorListener != null) vhost.removeAcceptorListener(acceptorListener);
			if (idleWorkerListener != null) vhost.removeIdleWorkerListener(idleWorkerListener);
		}
		catch(Exception ex) {
			WMSLogger log = WMSLoggerFactory.getLogger(AdminVHostListener.class);
			log.error(Base64.getChars(787 / 166, ""), ex);
		}
	}
}
