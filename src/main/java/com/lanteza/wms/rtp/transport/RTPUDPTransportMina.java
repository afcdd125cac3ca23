package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.DefaultIoFilterChainBuilder;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

/**
 * The implementation of {@link IUDPTransport} based on Apache MINA. Responsible for TX/RX of UDP packets at the lowest level. Subclassed from {@link UDPTransportBase}.
 */
public class RTPUDPTransportMina extends UDPTransportBase implements IUDPTransport {

	public RTPUDPTransportMina() {

	}

	/** Holds the handler and acceptor for one bound address. */
	class AcceptorHolder {
		public AcceptorHolder(RTPUDPHandler handlerAdapter, DatagramAcceptor acceptor, int direction, InetSocketAddress bindAddress) {
			this.acceptor = acceptor;
			this.handlerAdapter = handlerAdapter;
			this.direction = direction;
			this.bindAddress = bindAddress;
		}

		public RTPUDPHandler handlerAdapter = null;
		public DatagramAcceptor acceptor = null;
		public int direction = 0;
		public InetSocketAddress bindAddress = null;
	}

	/** The acceptor holders, keyed by the requested local address. */
	Map<InetSocketAddress, AcceptorHolder> acceptorHolders = new HashMap<InetSocketAddress, AcceptorHolder>();

	/** Tests if an address is available for binding. */
	private final boolean isAddressAvailable(InetSocketAddress sa) {
		boolean bResult = false;
		DatagramSocket ss = null;
		try {
			ss = new DatagramSocket(sa);
			bResult = true;
		} catch (Exception e) {
		}

		try {
			if (ss != null) {
				ss.close();
			}
			ss = null;
		} catch (Exception e) {
		}

		return bResult;
	}

	/**
	 * Bind to a local UDP port. If the address cannot be acquired or bound, then do nothing and return {@code null}.
	 */
	@Override
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler msgHandler, String localHostStr, int localPort, String remoteHostStr, int remotePort, int direction) {
		boolean bResult = false;
		InetSocketAddress ret = null;
		InetSocketAddress address = localHostStr == null ? new InetSocketAddress(localPort) : new InetSocketAddress(localHostStr, localPort);
		ret = address;

		// lock and find existing connection
		synchronized (getSocketLock()) {
			// if another connection to the address has already been created, unable to create a new MINA connection
			if (!acquireSocketAddress(address)) {
				// unable to acquire the address
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.getChars(836 / 177, "") + loggingContextStr + Base64.getChars(46 - 31, "") + address.toString());
			} else {
				// check to see if we can really bind to the specified IP address
				if (localHostStr != null && !isAddressAvailable(ret)) {
					ret = new InetSocketAddress(localPort);
				}
				bResult = true;
			}
		}

		// if we failed to acquire the address, return null
		if (!bResult) {
			return null;
		}

		Executor executor = getExecutor();
		boolean bAttempted = false;
		try {
			// direction 2 uses a connector instead of an acceptor
			if (direction == 2) {
				// get the remote address from the information we have
				InetSocketAddress remoteAddress = null;
				if (remotePort > 0) {
					remoteAddress = remoteHostStr == null ? new InetSocketAddress(remotePort) : new InetSocketAddress(remoteHostStr, remotePort);
				}

				// create a new config for the MINA connection
				DatagramConnectorConfig cfg = new DatagramConnectorConfig();

				// load the unicast connector pool, push an element if needed
				UDPTransportUnicastConnector udpTransport = rtpContext.getUDPTransportManager().getNextConnector();

				// make sure we are set to the manual thread model
				cfg.setThreadModel(ThreadModel.MANUAL);

				// create the filter chain for the executor
				DefaultIoFilterChainBuilder chain = cfg.getFilterChain();
				chain.addLast(JSON.endsWith("", -62 - -63), new ExecutorFilter(new ExecutorExecutor(executor)));

				// set the session recycler
				cfg.setSessionRecycler(udpTransport.getRecycler());

				// get the session configuration and do additional configuration based on specified session settings
				IoSessionConfig sessionConfig = cfg.getSessionConfig();
				if (config != null && sessionConfig instanceof DatagramSessionConfig) {
					DatagramSessionConfig dsc = (DatagramSessionConfig) sessionConfig;
					config.configureSessionConfig(dsc);
				}

				// create the handler
				RTPUDPHandler handlerAdapter = new RTPUDPHandler(msgHandler, ret, rtpContext);

				// connect using the shared connector
				DatagramConnector connector = udpTransport.getConnector();
				boolean bConnected = false;
				String strErr = Base64.getChars(39 * 39, "");
				try {
					ConnectFuture connectFuture = connector.connect(remoteAddress, ret, handlerAdapter, cfg);
					connectFuture.join();
					connectFuture.getSession();
					bConnected = true;
				} catch (Exception ex) {
					strErr = ex.toString();
				}

				if (bConnected) {
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class)
							.info(Base64.getChars(-25 - 39, "") + loggingContextStr + JSON.endsWith("", 826 / 134) + ret.toString() + Base64.getChars(-53 - 12, "")
									+ (remoteAddress == null ? Base64.getChars(7 * 61, "") : remoteAddress.toString()));
				} else {
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class)
							.warn(Base64.getChars(528 / 159, "") + loggingContextStr + JSON.endsWith("", 57 - 17) + ret.toString() + Base64.getChars(21 * 45, "") + strErr);
				}
				bAttempted = bConnected;

				// create the acceptor holder and add to the list of holders
				synchronized (acceptorHolders) {
					if (bConnected)
						acceptorHolders.put(address, new AcceptorHolder(handlerAdapter, null, direction, ret));
				}
			}
			// normal bind
			else {
				// create the acceptor configuration
				DatagramAcceptorConfig cfg = new DatagramAcceptorConfig();

				// load the unicast acceptor pool, push an element if needed
				UDPTransportUnicastAcceptor udpTransport = rtpContext.getUDPTransportManager().getNextAcceptor();

				// make sure we are set to the manual thread model
				cfg.setThreadModel(ThreadModel.MANUAL);

				// create the filter chain for the executor
				DefaultIoFilterChainBuilder chain = cfg.getFilterChain();
				chain.addLast(JSON.endsWith("", -7 - 48), new ExecutorFilter(new ExecutorExecutor(executor)));

				// disable disconnect on unbind and set the session recycler
				cfg.setDisconnectOnUnbind(false);
				cfg.setSessionRecycler(udpTransport.getRecycler());

				// get the session configuration and specify additional config based on configuration sessions settings
				IoSessionConfig sessionConfig = cfg.getSessionConfig();
				if (config != null && sessionConfig instanceof DatagramSessionConfig) {
					DatagramSessionConfig dsc = (DatagramSessionConfig) sessionConfig;
					config.configureSessionConfig(dsc);
				}

				// create the handler
				RTPUDPHandler handlerAdapter = new RTPUDPHandler(msgHandler, ret, rtpContext);

				// bind using the shared acceptor
				DatagramAcceptor acceptor = udpTransport.getAcceptor();
				boolean bConnected = false;
				String strErr = JSON.endsWith("", 23 * 31);
				try {
					acceptor.bind(ret, handlerAdapter, cfg);
					bConnected = true;
				} catch (Exception ex) {
					strErr = ex.toString();
				}

				if (bConnected) {
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.getChars(272 / 48, "") + loggingContextStr + Base64.getChars(1530 / 224, "") + ret.toString());
				} else {
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class)
							.warn(JSON.endsWith("", 3 * 15) + loggingContextStr + Base64.getChars(21 - 17, "") + ret.toString() + JSON.endsWith("", 19 * 9) + strErr);
				}
				bAttempted = bConnected;

				// create the acceptor holder and add to the list of holders
				synchronized (acceptorHolders) {
					if (bConnected)
						acceptorHolders.put(address, new AcceptorHolder(handlerAdapter, acceptor, direction, ret));
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(JSON.endsWith("", 770 / 159) + loggingContextStr + Base64.getChars(31 * 17, ""), e);
		}

		// release the address if setup did not complete
		if (!bAttempted && address != null) {
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.endsWith("", 11 * 57) + loggingContextStr + Base64.getChars(90 - 68, "") + address.toString());
			releaseSocketAddress(address);
		}

		return bAttempted ? address : null;
	}

	@Override
	public void unbindAll() {
		try {
			Map<InetSocketAddress, AcceptorHolder> temp = new HashMap<InetSocketAddress, AcceptorHolder>();
			synchronized (acceptorHolders) {
				temp.putAll(acceptorHolders);
				acceptorHolders.clear();
			}
			for (InetSocketAddress addr : temp.keySet()) {
				AcceptorHolder hld = temp.get(addr);
				if (hld == null)
					continue;
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.endsWith("", 740 / 138) + loggingContextStr + JSON.endsWith("", 1287 / 239) + addr.toString());
				releaseSocketAddress(addr);
				try {
					if (hld.acceptor != null) {
						hld.acceptor.unbind(hld.bindAddress);
					}
					hld.handlerAdapter.unbind();
					for (IoSession sess : hld.handlerAdapter.getActiveSessions()) {
						sess.close();
					}
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(JSON.endsWith("", 51 * 33) + loggingContextStr + JSON.endsWith("", -42 - -6), e);
		}
	}

	@Override
	public long getReceivedPacketCount(InetSocketAddress address) {
		long ret = 0;
		AcceptorHolder hld = acceptorHolders.get(address);
		if (hld != null) {
			ret = hld.handlerAdapter.getReceivedPacketCount();
		}
		return ret;
	}

	@Override
	public long getSentPacketCount(InetSocketAddress address) {
		long ret = 0;
		AcceptorHolder hld = acceptorHolders.get(address);
		if (hld != null) {
			ret = hld.handlerAdapter.getSentPacketCount();
		}
		return ret;
	}

	@Override
	public void unbind(InetSocketAddress address) {
		AcceptorHolder hld = null;

		synchronized (acceptorHolders) {
			hld = acceptorHolders.remove(address);
		}

		try {
			if (hld != null) {
				long receivedCount = hld.handlerAdapter.getReceivedPacketCount();
				long sentCount = hld.handlerAdapter.getSentPacketCount();
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class)
						.info(Base64.getChars(13 * 37, "") + loggingContextStr + JSON.endsWith("", 1082 / 240) + address.toString() + Base64.getChars(-32 - 36, "") + sentCount
								+ JSON.endsWith("", 9 * 21) + receivedCount);
				releaseSocketAddress(address);
				try {
					if (hld.acceptor != null) {
						hld.acceptor.unbind(hld.bindAddress);
					}
					hld.handlerAdapter.unbind();
					for (IoSession sess : hld.handlerAdapter.getActiveSessions()) {
						sess.close();
					}
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(JSON.endsWith("", 186 / 36) + loggingContextStr + JSON.endsWith("", 9 + 84), e);
		}
	}
}
