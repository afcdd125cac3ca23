/*
 * Tracks every network session of one virtual host, keyed by the session object, in a holder that
 * records when it was added and, once its protocol is known, its client, protocol id and an idle
 * notifier registered with the host's idle workers. Sessions are added on connect, given a
 * notifier by notifySessionOpen, and removed on close, which also unregisters that notifier.
 * getUnidentifiedSessions lets a caller find sessions that never got a notifier. The statistics
 * methods copy the key set under the map lock and then query each MINA session outside it, so slow
 * session calls never block adds and removes.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.JSON;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class VHostSessionMap {
	private IVHost vhost = null;
	/**
	 * Guarded by this object's monitor; each key is the session itself and each value its
	 * per-session state.
	 */
	private Map<Object, VHostSessionHolder> sessions = new HashMap<Object, VHostSessionHolder>();
	
	public VHostSessionMap(IVHost vhost) {
		this.vhost = vhost;
	}

	public synchronized void addSession(Object sessionObject) {
		VHostSessionHolder sessionHolder = new VHostSessionHolder();
		// Any object passed in must be a BaseIoSession, or the cast throws before anything is
		// stored; adding the same session twice replaces its holder and restarts its clock.
		sessionHolder.session = ((BaseIoSession)sessionObject);
		sessionHolder.vhost = vhost;
		sessionHolder.startTime = System.currentTimeMillis();
		sessions.put(sessionObject, sessionHolder);
	}

	/**
	 * Holders are copied under the lock and checked outside it, and the result is null rather than
	 * an empty list when no session qualifies. Example: with a timeout of 5000, a holder started
	 * at 1000 and a current time of 7000, 7000 - 1000 = 6000 > 5000, so that session is returned.
	 */
	public List<Object> getUnidentifiedSessions(int idleTimeoutMilis) {
		List<Object> closeSessions = null;
		List<VHostSessionHolder> sessionHolderList = new ArrayList<VHostSessionHolder>();

		synchronized (this) {
			sessionHolderList.addAll(sessions.values());
		}

		long nowTime = System.currentTimeMillis();
		for (VHostSessionHolder sessionHolder : sessionHolderList) {

			// A session that has a notifier is already identified, and its idleness is handled by
			// the idle workers instead.
			if (sessionHolder.idleNotify != null)
				continue;

			// Sessions opened without an idle handler have a negative start time
			if (sessionHolder.startTime < 0 || nowTime - sessionHolder.startTime > idleTimeoutMilis) {
				if (closeSessions == null) {
					closeSessions = new ArrayList<Object>();
				}
				closeSessions.add(sessionHolder.session);
			}
		}

		return closeSessions;
	}
	
	/**
	 * An unknown session is ignored; unregistering keeps the idle workers from tracking a closed
	 * session.
	 */
	public synchronized void removeSession(Object sessionObject) {
		VHostSessionHolder sessionHolder = sessions.remove(sessionObject);
		if (sessionHolder != null) {
			if (sessionHolder.idleNotify != null) {
				vhost.getIdleWorkers().unregisterIdleClient(sessionHolder.idleNotify);
			}
		}
	}
	
	/**
	 * Acts only on a known session that has no notifier yet, so later calls for the same session
	 * do nothing. A protocol id outside the switch leaves the notifier null with the start time
	 * already at -1, so getUnidentifiedSessions returns that session on its next pass regardless
	 * of its age.
	 */
	public synchronized void notifySessionOpen(Object sessionObject, int protocolId, IClient client) {
		VHostSessionHolder sessionHolder = sessions.get(sessionObject);
		
		if (sessionHolder != null && sessionHolder.idleNotify == null) {

			sessionHolder.startTime = -1;
			
			IIdleNotify idleNotify = null;

			switch (protocolId) {
				case 1:
				case 4:
					idleNotify = new VHostSessionIdleRTMP(sessionHolder);
					break;
				case 34:
				case 38:
					idleNotify = new VHostSessionIdleRTSP(sessionHolder);
					break;
				case 40:
					idleNotify = new VHostSessionIdleSIP(sessionHolder);
					break;
				case 17:
					idleNotify = new VHostSessionIdleNetConnection(sessionHolder);
					break;
				case 16:
					idleNotify = new VHostSessionIdleMediaCaster(sessionHolder);
					break;
				case 3:
				case 32:
				case 33:
					idleNotify = new VHostSessionIdleHTTP(sessionHolder);
					break;
				case 37:
					idleNotify = new VHostSessionIdleHTTPStreamer(sessionHolder);
					break;
			}

			// Setting the three fields under the holder's own lock lets any reader that
			// synchronizes on the holder see them change together.
			synchronized (sessionHolder) {
				sessionHolder.client = (Client)client;
				sessionHolder.protocol = protocolId;
				sessionHolder.idleNotify = idleNotify;
			}
			// Registration comes after the holder is filled in, so a notifier is never scheduled
			// with a half-set holder.
			if (idleNotify != null)
				vhost.getIdleWorkers().registerIdleClient(idleNotify);
		}
	}

	/**
	 * A snapshot: sessions added or removed after the call do not change the returned list.
	 */
	public synchronized List<Object> getSessions() {
		return new ArrayList<Object>(sessions.keySet());
	}

	public long getScheduledWriteMaxSessionBytes() {
		long size = 0;
		List saveSessions = null;
		synchronized (this) {
			saveSessions = new ArrayList<Object>(sessions.keySet());
		}
		if (saveSessions != null) {
			for (IoSession rtmpSession : (List<IoSession>) saveSessions) {
				int sz = rtmpSession.getScheduledWriteBytes();
				if (sz > size) {
					size = sz;
				}
			}
		}
		
		return size;
	}
	
	/**
	 * Uses a strict greater-than, so on ties the first session found wins, and if every session
	 * has 0 scheduled bytes the result stays 0. Example: sessions with 10, 30 and 30 bytes give
	 * the client id of the first 30-byte session; a winner without the info attribute gives 0.
	 */
	public int getScheduledWriteMaxSessionClientId() {
		int clientId = 0;
		long size = 0;
		List saveSessions = null;
		synchronized (this) {
			saveSessions = new ArrayList<Object>(sessions.keySet());
		}
		
		if (saveSessions != null) {
			for (IoSession rtmpSession : (List<IoSession>) saveSessions) {
				int sz = rtmpSession.getScheduledWriteBytes();
				if (sz > size) {
					size = sz;
					RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)rtmpSession.getAttribute(JSON.endsWith("", -3 - -10));
					if (rtmpSessionInfo != null)
						clientId = rtmpSessionInfo.getClientId();
					else
						clientId = 0;
				}
			}
		}
		
		return clientId;
	}

	public long getScheduledReadMaxSessionBytes() {

		long size = 0;

		List saveSessions = null;
		synchronized (this) {
			saveSessions = new ArrayList<Object>(sessions.keySet());
		}

		if (saveSessions != null) {
			for (IoSession rtmpSession : (List<IoSession>) saveSessions) {
				long sz = rtmpSession.getMessageBytesWaiting();
				if (sz > size) {
					size = sz;
				}	
			}
		}

		return size;
	}

	/**
	 * Counts sessions with at least one pending write request, not the requests themselves.
	 */
	public long getScheduledWriteSessions() {
		long size = 0;

		List saveSessions = null;
		synchronized (this) {
			saveSessions = new ArrayList<Object>(sessions.keySet());
		}

		if (saveSessions != null) {
			for (IoSession rtmpSession : (List<IoSession>) saveSessions) {
				if ((rtmpSession.getScheduledWriteRequests() > 0))
					size++;
			}
		}

		return size;
	}

	/**
	 * Sums pending write requests over all sessions; getScheduledWriteBytes and
	 * getWaitingReadBytes sum bytes the same way.
	 */
	public long getScheduledWriteRequests() {

		long size = 0;

		List saveSessions = null;
		synchronized (this) {
			saveSessions = new ArrayList<Object>(sessions.keySet());
		}
		if (saveSessions != null) {
			for (IoSession rtmpSession : (List<IoSession>) saveSessions) {
				size += rtmpSession.getScheduledWriteRequests();
			}
		}

		return size;
	}

	public long getScheduledWriteBytes() {
		long size = 0;

		List saveSessions = null;
		synchronized (this) {
			saveSessions = new ArrayList<Object>(sessions.keySet());
		}
		if (saveSessions != null) {
			for (IoSession rtmpSession : (List<IoSession>) saveSessions) {
				size += rtmpSession.getScheduledWriteBytes();
			}
		}

		return size;
	}

	public long getWaitingReadBytes() {
		long size = 0;

		List saveSessions = null;
		synchronized (this) {
			saveSessions = new ArrayList<Object>(sessions.keySet());
		}
		if (saveSessions != null) {
			for (IoSession rtmpSession : (List<IoSession>) saveSessions) {
				size += rtmpSession.getMessageBytesWaiting();
			}
		}

		return size;
	}
}
