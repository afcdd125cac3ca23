/*
 * Hands out shared MINA UDP acceptors and connectors in round-robin order, creating each pool slot
 * lazily from the virtual host set by init; slots created before init get a null host. Acceptors
 * cycle over unicastIncomingProcessorCount slots and connectors over
 * unicastOutgoingProcessorCount, while the multicast counts are only stored and reported here. It
 * also queues sessions through killSession so that doIdle can close them later.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

public class UDPTransportManager {

	private IVHost vhost = null;

	private int unicastIncomingProcessorCount = 2;
	private int unicastOutgoingProcessorCount = 4;
	private int multicastIncomingProcessorCount = 1;
	private int multicastOutgoingProcessorCount = 1;

	private Object lock = new Object();

	private List<UDPTransportUnicastAcceptor> unicastAcceptors = new ArrayList<UDPTransportUnicastAcceptor>();
	private int acceptorIndex = 0;

	private List<UDPTransportUnicastConnector> unicastConnectors = new ArrayList<UDPTransportUnicastConnector>();
	private int connectorIndex = 0;

	/**
	 * Sessions waiting for the next doIdle to close them, guarded by their own monitor rather than
	 * by lock.
	 */
	private List<IoSession> killedSessions = new ArrayList<IoSession>();

	public void init(IVHost vhost) {
		this.vhost = vhost;
	}

	public void killSession(IoSession session) {
		synchronized (killedSessions) {
			killedSessions.add(session);
		}
	}

	/**
	 * The queue is copied and cleared under its monitor, then closed outside it, so killSession
	 * callers never wait on a close. A failing close is ignored and that session is not queued
	 * again.
	 */
	public void doIdle() {
		List<IoSession> disconnectList = new ArrayList<IoSession>();

		synchronized (killedSessions) {
			disconnectList.addAll(killedSessions);
			killedSessions.clear();
		}

		for (IoSession session : disconnectList) {
			try {
				session.close();
			} catch (Exception e) {
			}
		}

		disconnectList.clear();
	}

	public UDPTransportUnicastAcceptor getNextAcceptor() {
		UDPTransportUnicastAcceptor ret = null;
		synchronized (lock) {
			// The list grows by at most one slot per call, only when the index reaches its end.
			// With the default count of 2: call one creates slot 0 and moves the index to 1, call
			// two creates slot 1 and wraps the index to 0, and call three reuses slot 0.
			if (acceptorIndex >= unicastAcceptors.size()) {
				unicastAcceptors.add(UDPTransportUnicastAcceptor.newInstance(vhost));
			}
			ret = unicastAcceptors.get(acceptorIndex);
			// A count of zero makes this modulo throw ArithmeticException after the slot has
			// already been fetched.
			acceptorIndex = (acceptorIndex + 1) % unicastIncomingProcessorCount;
		}
		return ret;
	}

	public UDPTransportUnicastConnector getNextConnector() {
		UDPTransportUnicastConnector ret = null;
		synchronized (lock) {
			// Same lazy round-robin as getNextAcceptor, but over unicastOutgoingProcessorCount, so
			// with the default of 4, four connectors are created before reuse begins.
			if (connectorIndex >= unicastConnectors.size()) {
				unicastConnectors.add(UDPTransportUnicastConnector.newInstance(vhost));
			}
			ret = unicastConnectors.get(connectorIndex);
			connectorIndex = (connectorIndex + 1) % unicastOutgoingProcessorCount;
		}
		return ret;
	}

	public int getUnicastIncomingProcessorCount() {
		return unicastIncomingProcessorCount;
	}

	public void setUnicastIncomingProcessorCount(int unicastIncomingProcessorCount) {
		this.unicastIncomingProcessorCount = unicastIncomingProcessorCount;
	}

	public int getUnicastOutgoingProcessorCount() {
		return unicastOutgoingProcessorCount;
	}

	public void setUnicastOutgoingProcessorCount(int unicastOutgoingProcessorCount) {
		this.unicastOutgoingProcessorCount = unicastOutgoingProcessorCount;
	}

	public int getMulticastIncomingProcessorCount() {
		return multicastIncomingProcessorCount;
	}

	public void setMulticastIncomingProcessorCount(int multicastIncomingProcessorCount) {
		this.multicastIncomingProcessorCount = multicastIncomingProcessorCount;
	}

	public int getMulticastOutgoingProcessorCount() {
		return multicastOutgoingProcessorCount;
	}

	public void setMulticastOutgoingProcessorCount(int multicastOutgoingProcessorCount) {
		this.multicastOutgoingProcessorCount = multicastOutgoingProcessorCount;
	}

	@Override
	public String toString() {
		// Concatenates the four processor counts, each after its own label string.
		StringBuffer sb = new StringBuffer();

		sb.append(JSON.endsWith("", -56 - -41));
		sb.append(JSON.endsWith("", -51 - -4) + unicastIncomingProcessorCount + "");
		sb.append(Base64.getChars(913 / 190, "") + unicastOutgoingProcessorCount + "");
		sb.append(Base64.getChars(63 * 47, "") + multicastIncomingProcessorCount + "");
		sb.append(JSON.endsWith("", 5 + 109) + multicastOutgoingProcessorCount + "");

		sb.append("");

		return sb.toString();
	}

}
