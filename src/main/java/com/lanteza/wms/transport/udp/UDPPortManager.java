package com.lanteza.wms.transport.udp;

import com.lanteza.util.NetworkUtils;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashSet;
import java.util.Set;

/**
 * Hands out the UDP port pairs (even RTP port, odd RTCP port) of the server, starting at the datagram starting port,
 * and keeps track of which local socket addresses are bound.
 */
public class UDPPortManager
{
	/**
	 * Highest port any automatic pair may use, so the last pair handed out is 65532/65533.
	 */
	public static final int MAXPORT = 65534;

	private Object lock = new Object();
	private int datagramStartingPort = 6970;
	private boolean datagramPortSharing = false;
	private int nextPort = -1;
	private Set<Integer> usedPorts = new HashSet<Integer>();
	private Set<Integer> autoAssignedPorts = new HashSet<Integer>();
	private Set<String> boundAddresses = new HashSet<String>();

	public Object getLock()
	{
		return lock;
	}

	public int getDatagramStartingPort()
	{
		return datagramStartingPort;
	}

	/**
	 * Resets the scan cursor so the next automatic pair starts from the new port.
	 */
	public void setDatagramStaringPort(int datagramStartingPort)
	{
		synchronized (lock)
		{
			this.datagramStartingPort = datagramStartingPort;
			this.nextPort = -1;
		}
	}

	public boolean isDatagramPortSharing()
	{
		return datagramPortSharing;
	}

	public void setDatagramPortSharing(boolean datagramPortSharing)
	{
		this.datagramPortSharing = datagramPortSharing;
	}

	/**
	 * Answers false if the address is already held. Addresses are compared by their toKey string.
	 */
	public boolean acquireSocketAddress(SocketAddress socketAddr)
	{
		synchronized (lock)
		{
			return boundAddresses.add(toKey(socketAddr));
		}
	}

	public boolean releaseSocketAddress(SocketAddress socketAddr)
	{
		synchronized (lock)
		{
			return boundAddresses.remove(toKey(socketAddr));
		}
	}

	private static String toKey(SocketAddress socketAddr)
	{
		if (socketAddr instanceof InetSocketAddress)
			return NetworkUtils.socketAddressToUniqueStr((InetSocketAddress) socketAddr);
		return String.valueOf(socketAddr);
	}

	public int[] expandToPortPair(int port)
	{
		// Rounds down to even. Both 6972 and 6973 give {6972, 6973}.
		int rtpPort = port - (port % 2);
		return new int[] { rtpPort, rtpPort + 1 };
	}

	/** Reserves the pair that holds the given port; answers the port or -1 if the pair is already taken. */
	public int acquireUDPPortPair(int port)
	{
		int[] pair = expandToPortPair(port);
		synchronized (lock)
		{
			if (usedPorts.contains(pair[0]) || usedPorts.contains(pair[1]))
				return -1;
			usedPorts.add(pair[0]);
			usedPorts.add(pair[1]);
		}
		// Answers the port as passed in, not the pair start: 6973 answers 6973. Pairs taken here
		// are not marked auto-assigned.
		return port;
	}

	/** Finds the next free even/odd port pair from the datagram starting port on, wrapping around at the top. */
	public int acquireUDPPortPair()
	{
		synchronized (lock)
		{
			// An odd starting port is rounded down, e.g. 6971 starts at 6970.
			int first = datagramStartingPort - (datagramStartingPort % 2);
			if (nextPort < first)
				nextPort = first;
			// Each pair is tried at most once per call: (65534 - 6970) / 2 = 29282 tries with the
			// default start, then -1.
			int span = (MAXPORT - first) / 2;
			for (int i = 0; i < span; i++)
			{
				int port = nextPort;
				nextPort += 2;
				// Wraps once the next pair's odd port would pass MAXPORT.
				if (nextPort + 1 > MAXPORT)
					nextPort = first;
				if (usedPorts.contains(port) || usedPorts.contains(port + 1))
					continue;
				// The bind test finds ports held outside this manager. The test socket is closed
				// at once, so the port can still be taken before it is used.
				if (!isPortFree(port) || !isPortFree(port + 1))
					continue;
				usedPorts.add(port);
				usedPorts.add(port + 1);
				autoAssignedPorts.add(port);
				autoAssignedPorts.add(port + 1);
				return port;
			}
		}
		return -1;
	}

	/**
	 * Either port of a pair frees both ports and clears their auto-assigned marks. Unknown ports
	 * are ignored.
	 */
	public void releaseUDPPortPair(int port)
	{
		int[] pair = expandToPortPair(port);
		synchronized (lock)
		{
			for (int p : pair)
			{
				usedPorts.remove(p);
				autoAssignedPorts.remove(p);
			}
		}
	}

	public boolean isPortAutoAssigned(int port)
	{
		synchronized (lock)
		{
			return autoAssignedPorts.contains(port);
		}
	}

	private boolean isPortFree(int port)
	{
		DatagramSocket socket = null;
		try
		{
			socket = new DatagramSocket(port);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			if (socket != null)
				socket.close();
		}
	}
}
