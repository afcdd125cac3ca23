package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Transport that binds receiving addresses through the {@link UDPPortSharingManager} and all other addresses through an internal multicast or MINA based transport. Subclassed from
 * {@link UDPTransportBase}.
 */
public class UDPTransportShared extends UDPTransportBase implements IUDPTransport {

	/** The port sharing manager. */
	private UDPPortSharingManager portSharingManager = null;

	/** The transport. */
	private IUDPTransport transport = null;

	/** Used to track how each address was bound. */
	private Map<String, AddressHolder> addressHolders = new HashMap<String, AddressHolder>();

	/** Synchronize lock. */
	private Object lock = new Object();

	/** Flag that marks whether the socket is multicast or not. */
	private boolean multicast = false;

	class AddressHolder {
		InetSocketAddress address;
		boolean portShared = false;

		AddressHolder(InetSocketAddress address, boolean shared) {
			this.address = address;
			portShared = shared;
		}
	}

	public UDPTransportShared() {
	}

	public void init(UDPPortSharingManager manager, boolean isMulticast) {
		this.portSharingManager = manager;
		this.multicast = isMulticast;
	}

	/** Gets the internal transport, creating it on first use. */
	private final IUDPTransport getOrCreateTransport() {
		IUDPTransport ret = null;
		synchronized (lock) {
			if (transport == null) {
				if (multicast) {
					transport = new RTPMulticastTransport();
				} else {
					transport = new RTPUDPTransportMina();
				}
				transport.copyContext(this);
			}
			ret = transport;
		}
		return ret;
	}

	/**
	 * Bind to a local UDP port, either through the port sharing manager (direction 1) or through the internal transport. If the internal transport cannot bind, return {@code null}.
	 */
	@Override
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler msgHandler, String localHostStr, int localPort, String remoteHostStr, int remotePort, int direction) {
		InetSocketAddress ret = localHostStr == null ? new InetSocketAddress(localPort) : new InetSocketAddress(localHostStr, localPort);

		boolean portShared = direction == 1;

		WMSLoggerFactory.getLogger(UDPTransportShared.class)
				.debug(JSON.endsWith("", 117 + 17) + getLoggingContextStr() + Base64.getChars(-50 - 63, "") + localPort + Base64.getChars(173 / 47, "") + (direction == 1)
						+ JSON.endsWith("", 39 * 47) + portSharingManager.isPortAutoAssigned(localPort) + Base64.getChars(21 - -45, "") + portShared);

		IUDPTransport internalTransport = null;

		// create the holder
		String addrStr = NetworkUtils.socketAddressToUniqueStr(ret);

		synchronized (lock) {
			if (!portShared) {
				internalTransport = getOrCreateTransport();
			}

			// create and add the holder
			addressHolders.put(addrStr, new AddressHolder(ret, portShared));
		}

		// bind
		Executor executor = getExecutor();
		if (internalTransport != null) {
			if (internalTransport.bind(config, msgHandler, localHostStr, localPort, remoteHostStr, remotePort, direction) == null) {
				synchronized (lock) {
					addressHolders.remove(addrStr);
				}
				return null;
			}
		} else {
			portSharingManager.bind(this, ret, msgHandler, executor, config);
		}

		return ret;
	}

	protected void unbind(AddressHolder hld, IUDPTransport internalTransport) {
		if (hld != null) {
			if (!hld.portShared) {
				internalTransport.unbind(hld.address);
			} else {
				portSharingManager.unbind(this, hld.address);
			}
		}
	}

	@Override
	public void unbind(InetSocketAddress address) {
		AddressHolder hld = null;
		IUDPTransport internalTransport = null;

		String addrStr = NetworkUtils.socketAddressToUniqueStr(address);

		synchronized (lock) {
			hld = addressHolders.remove(addrStr);
			if (hld != null && !hld.portShared) {
				internalTransport = getOrCreateTransport();
			}
		}

		unbind(hld, internalTransport);
	}

	@Override
	public void unbindAll() {
		List<AddressHolder> internalList = new ArrayList<AddressHolder>();
		IUDPTransport internalTransport = null;

		synchronized (lock) {
			// create a list so we can manipulate values, clear addressHolders, and un-lock
			for (AddressHolder hld : addressHolders.values()) {
				if (hld == null) {
					continue;
				}

				if (!hld.portShared) {
					internalTransport = getOrCreateTransport();
				}

				internalList.add(hld);
			}

			// clear the mapping
			addressHolders.clear();
		}

		for (AddressHolder hld : internalList) {
			unbind(hld, internalTransport);
		}
	}

	public boolean isMulticast() {
		return multicast;
	}

	public void setMulticast(boolean multicast) {
		this.multicast = multicast;
	}

}
