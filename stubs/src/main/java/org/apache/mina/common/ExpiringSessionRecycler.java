// Stand-in for the Apache MINA 1.x network library, written for this project from its callers.
package org.apache.mina.common;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A session recycler that closes datagram sessions not used for the given number of seconds.
 */
public class ExpiringSessionRecycler implements IoSessionRecycler
{
	private final long expirationMillis;
	private final Map<String, IoSession> sessions = new HashMap<String, IoSession>();
	private final Map<String, Long> lastUse = new HashMap<String, Long>();

	public ExpiringSessionRecycler(int expirationSeconds)
	{
		this.expirationMillis = expirationSeconds * 1000L;
	}

	private static String key(SocketAddress localAddress, SocketAddress remoteAddress)
	{
		return localAddress + "|" + remoteAddress;
	}

	public void put(IoSession session)
	{
		String key = key(session.getLocalAddress(), session.getRemoteAddress());
		long now = System.currentTimeMillis();
		List<IoSession> expired = new ArrayList<IoSession>();
		synchronized (this)
		{
			// Expired sessions are only removed and closed here, when a session is put. MINA's
			// recycler instead closes them from a background expirer thread, even when no new
			// session is added.
			for (Iterator<Map.Entry<String, Long>> it = lastUse.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry<String, Long> e = it.next();
				if (expirationMillis > 0 && now - e.getValue().longValue() > expirationMillis)
				{
					expired.add(sessions.remove(e.getKey()));
					it.remove();
				}
			}
			sessions.put(key, session);
			lastUse.put(key, Long.valueOf(now));
		}
		for (IoSession s : expired)
			s.close();
	}

	public synchronized IoSession recycle(SocketAddress localAddress, SocketAddress remoteAddress)
	{
		String key = key(localAddress, remoteAddress);
		IoSession session = sessions.get(key);
		if (session != null)
			lastUse.put(key, Long.valueOf(System.currentTimeMillis()));
		return session;
	}

	public synchronized void remove(IoSession session)
	{
		String key = key(session.getLocalAddress(), session.getRemoteAddress());
		if (sessions.get(key) == session)
		{
			sessions.remove(key);
			lastUse.remove(key);
		}
	}
}
