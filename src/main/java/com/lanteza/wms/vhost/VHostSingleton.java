/*
 * Keeps a process-wide registry of virtual hosts by name and a list of listeners told about their
 * lifecycle. getInstance with create builds and registers a host, announces it to the server if
 * one has been set, then fires the create event; init starts a registered host, sets up its
 * logging and fires the init event; shutdown fires the start event, shuts the host down, removes
 * it, then fires the complete event. Each notify method copies the listener list under its lock
 * and calls listeners outside it, so a callback can add or remove listeners.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VHostSingleton {

	private static Map vhosts = new HashMap();
	private static List listeners = new ArrayList();
	/**
	 * Stays null until setServer is called; hosts created before then are not announced to the
	 * server.
	 */
	private static IServer server = null;


	public static IVHost getInstance(String vhostName) {
		return getInstance(vhostName, false);
	}
	
	/**
	 * Without create an unknown name yields null; with create, listeners receive onVHostCreate
	 * before the host's init has run.
	 */
	public static IVHost getInstance(String vhostName, boolean create) {
		
		IVHost vhost = (IVHost) vhosts.get(vhostName);
		if (vhost == null) {
			if (create) {
				vhost = new VHost(vhostName);
				vhosts.put(vhostName, vhost);
				
				if (server != null)
					((Server)server).onNewVHost(vhost);
				
				notifyVHostCreate(vhost);
			}
		}
		
		return vhost;
	}

	/**
	 * Unknown names are skipped with no event; the host is initialised before logging is set up
	 * and before listeners are told.
	 */
	public static void init(String vhostName, String contextStr) {
		IVHost vhost = (IVHost) vhosts.get(vhostName);
		if (vhost != null) {
			vhost.init(contextStr);
			WMSLoggerFactory.initContextLogging(vhost);
			WMSLoggerFactory.getLoggerObj(vhost).info(null, null, Base64.getChars(57 - 33, ""), "vhost-start", 200, vhostName);
			notifyVHostInit(vhost);
		}
	}

	public static void setServer(IServer server) {
		VHostSingleton.server = server;
	}
	
	/**
	 * Runs even for an unknown name: it logs through the class logger, and listeners receive both
	 * shutdown events with a null host.
	 */
	public static void shutdown(String vhostName) {
		IVHost vhost = (IVHost) vhosts.get(vhostName);
		if (vhost != null) {
			WMSLoggerFactory.getLoggerObj(vhost).info(null, null, Base64.getChars(97 + 53, ""), "vhost-stop", 200, vhostName);
		}
		else {
			WMSLoggerFactory.getLogger(VHostSingleton.class).info(null, null, JSON.endsWith("", 1330 / 238), "vhost-stop", 200, vhostName);
		}
		
		notifyVHostShutdownStart(vhost);
		
		if (vhost != null) {
			vhost.shutdown();
		}
		
		// Removal follows vhost.shutdown, so getInstance still finds the host while it shuts down.
		vhosts.remove(vhostName);

		notifyVHostShutdownComplete(vhost);
	}

	public static List getVHostNames() {
		return new ArrayList((vhosts.keySet()));
	}

	/**
	 * Drops the entry without shutting the host down or notifying listeners.
	 */
	public static void remove(String vhostName) {
		vhosts.remove(vhostName);
	}
	
	public static void addVHostListener(IVHostNotify notify) {
		synchronized (listeners) {
			listeners.add(notify);
		}
	}

	/**
	 * Removes a listener from the same list that addVHostListener adds to.
	 */
	public static void removeApplicationListener(IVHostNotify notify) {
		synchronized (listeners) {
			listeners.remove(notify);
		}
	}
	
	/**
	 * A listener that throws stops the loop, so later listeners are not called for that event.
	 */
	public static void notifyVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params) {
		ArrayList workingList = null;
		synchronized (listeners) {
			workingList = new ArrayList(listeners);
		}
		Iterator iterator = workingList.iterator();
		while (iterator.hasNext()) {
			IVHostNotify listener = (IVHostNotify)iterator.next();
			listener.onVHostClientConnect(vhost, client, function, params);
		}
	}

	public static void notifyVHostCreate(IVHost vhost) {
		ArrayList workingList = null;
		synchronized (listeners) {
			workingList = new ArrayList(listeners);
		}
		Iterator iterator = workingList.iterator();
		while (iterator.hasNext()) {
			IVHostNotify listener = (IVHostNotify)iterator.next();
			listener.onVHostCreate(vhost);
		}
	}
	
	public static void notifyVHostInit(IVHost vhost) {
		ArrayList workingList = null;
		synchronized (listeners) {
			workingList = new ArrayList(listeners);
		}
		Iterator iterator = workingList.iterator();
		while (iterator.hasNext()) {
			IVHostNotify listener = (IVHostNotify)iterator.next();
			listener.onVHostInit(vhost);
		}
	}

	public static void notifyVHostShutdownStart(IVHost vhost) {
		ArrayList workingList = null;
		synchronized (listeners) {
			workingList = new ArrayList(listeners);
		}
		Iterator iterator = workingList.iterator();
		while (iterator.hasNext()) {
			IVHostNotify listener = (IVHostNotify)iterator.next();
			listener.onVHostShutdownStart(vhost);
		}
	}

	public static void notifyVHostShutdownComplete(IVHost vhost) {
		ArrayList workingList = null;
		synchronized (listeners) {
			workingList = new ArrayList(listeners);
		}
		Iterator iterator = workingList.iterator();
		while (iterator.hasNext()) {
			IVHostNotify listener = (IVHostNotify)iterator.next();
			listener.onVHostShutdownComplete(vhost);
		}
	}

}
