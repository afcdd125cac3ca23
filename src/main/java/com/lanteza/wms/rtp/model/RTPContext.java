/*
 * Keeps the per-virtual-host RTP state: the session registry, a cache of RTPStream objects by
 * stream id, the depacketizer list, default packetizer items per codec, and the RTSP tunneling
 * sessions. UDP port and socket address calls are passed straight to the server-wide
 * UDPPortManager. Packetizer lookups first check the application's RTP properties and only fall
 * back to the defaults registered in the constructor. The stream map and the tunneling map are
 * each guarded by synchronizing on the map itself. The packetizer maps have no lock and are filled
 * during construction. doWatchdog shuts down and drops tunneling sessions once they have been
 * closed for more than ten seconds.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPContext
{
	/**
	 * Built in the constructor from the same vhost, so it is never null after construction.
	 */
	private RTPSessions sessions = null;
	private IVHost vhost = null;
	/**
	 * Keyed by RTPStream.getStreamId(); every access locks on this map.
	 */
	private Map<String, RTPStream> streams = new HashMap<String, RTPStream>();
	private RTPDePacketizerList dePacketizerList = new RTPDePacketizerList();
	/**
	 * Taken from the Server singleton, so every context on the server shares one port pool and one
	 * lock.
	 */
	private UDPPortManager udpPortManager = null;
	
	/**
	 * Each codec id maps to one item, and a later put for the same id replaces the earlier item.
	 */
	private Map<Integer, RTPPacketizerItem> audioPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> videoPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> streamPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	/**
	 * This map is also the lock object that getRTSPTunnelingLock hands to callers.
	 */
	private Map<String, RTSPTunnelingSession> rtspTunnelingSessions = new HashMap<String, RTSPTunnelingSession>();
	
	public RTPContext(IVHost vhost)
	{
		this.vhost = vhost;
		sessions = new RTPSessions(this.vhost);
		udpPortManager = Server.getInstance().getUDPPortManager();
		
		// default packetizers, keyed by codec id
		putAudioPacketizerItem(10, new RTPPacketizerItem(8, 10, Base64.getChars(781 / 133, "")));
		putAudioPacketizerItem(2, new RTPPacketizerItem(8, 2, JSON.endsWith("", 46 - -31)));
		putAudioPacketizerItem(11, new RTPPacketizerItem(8, 11, JSON.endsWith("", -27 - 19)));
		
		// Video defaults are built with first argument 9, audio defaults with 8 and the stream
		// default with 0, the same values the getters use when they build an item from a property.
		putVideoPacketizerItem(7, new RTPPacketizerItem(9, 7, Base64.getChars(63 * 35, "")));
		putVideoPacketizerItem(9, new RTPPacketizerItem(9, 9, JSON.endsWith("", -39 - 27)));
		putVideoPacketizerItem(12, new RTPPacketizerItem(9, 12, JSON.endsWith("", -43 - -50)));
		
		putStreamPacketizerItem(0, new RTPPacketizerItem(0, 0, JSON.endsWith("", 1072 / 232)));
	}

	/**
	 * Copies the sessions under the lock, then shuts them down outside it, so session.shutdown
	 * never runs while the map is locked. A negative close time skips the session. For example,
	 * with closeTime 1000 the session is removed at now 11001 (10001 > 10000) but not at 11000.
	 */
	public void doWatchdog()
	{
		List<RTSPTunnelingSession> cache = null;
		synchronized(rtspTunnelingSessions)
		{
			if (rtspTunnelingSessions.size() > 0)
			{
				cache = new ArrayList<RTSPTunnelingSession>();
				cache.addAll(rtspTunnelingSessions.values());
			}
		}
		
		// cache stays null when the map was empty, so an idle context does no further work.
		if (cache == null)
			return;
		
		long now = System.currentTimeMillis();
		for(RTSPTunnelingSession session:cache)
		{
			long closeTime = session.getCloseTime();
			if (closeTime < 0)
				continue;
			if (now - closeTime > 10000)
			{
				String id = session.getRTSPTunnelingSessionId();
				session.shutdown();
				synchronized(rtspTunnelingSessions)
				{
					rtspTunnelingSessions.remove(id);
				}
			}
		}
	}

	public void init()
	{
	}
	
	public void shutdown()
	{
	}

	/**
	 * The property name is a fixed prefix followed by the codec's string form. When the property
	 * is set, a new item is built from its value on every call and nothing is cached. Otherwise
	 * the default map is used, which returns null for a codec id that was never registered.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(IApplicationInstance appInstance, int audioCodec)
	{
		String val = appInstance.getRTPProperties().getPropertyStr(Base64.getChars(51 * 37, "")+FLVUtils.audioCodecToString(audioCodec), null);
		if (val != null)
			return new RTPPacketizerItem(8, audioCodec, val);
		else
			return audioPacketizerItems.get(new Integer(audioCodec));
	}
	
	public void putAudioPacketizerItem(int audioCodec, RTPPacketizerItem item)
	{
		audioPacketizerItems.put(new Integer(audioCodec), item);
	}
	
	public RTPPacketizerItem getVideoPacketizerItem(IApplicationInstance appInstance, int videoCodec)
	{
		// Same lookup as for audio, using the video codec string and item type 9.
		String val = appInstance.getRTPProperties().getPropertyStr(Base64.getChars(13 - -58, "")+FLVUtils.videoCodecToString(videoCodec), null);
		if (val != null)
			return new RTPPacketizerItem(9, videoCodec, val);
		else
			return videoPacketizerItems.get(new Integer(videoCodec));
	}
	
	public void putVideoPacketizerItem(int videoCodec, RTPPacketizerItem item)
	{
		videoPacketizerItems.put(new Integer(videoCodec), item);
	}

	public RTPPacketizerItem getStreamPacketizerItem(IApplicationInstance appInstance, int streamCodec)
	{
		// Same lookup again, using the stream codec string and item type 0.
		String val = appInstance.getRTPProperties().getPropertyStr(Base64.getChars(7 - 5, "")+FLVUtils.streamCodecToString(streamCodec), null);
		if (val != null)
			return new RTPPacketizerItem(0, streamCodec, val);
		else
			return streamPacketizerItems.get(new Integer(streamCodec));
	}
	
	public void putStreamPacketizerItem(int streamCodec, RTPPacketizerItem item)
	{
		streamPacketizerItems.put(new Integer(streamCodec), item);
	}

	public RTPSessions getSessions()
	{
		return sessions;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public UDPTransportManager getUDPTransportManager()
	{
		return vhost.getUDPTransportManager();
	}

	/**
	 * This is the shared port manager's lock, not a per-context one, so holding it blocks port
	 * work for every vhost.
	 */
	public Object getLock()
	{
		return udpPortManager.getLock();
	}
	
	public boolean acquireSocketAddress(SocketAddress socketAddr)
	{
		return udpPortManager.acquireSocketAddress(socketAddr);
	}
	
	public boolean releaseSocketAddress(SocketAddress socketAddr)
	{
		return udpPortManager.releaseSocketAddress(socketAddr);
	}
	
	public int acquireUDPPortPair(int port)
	{
		return udpPortManager.acquireUDPPortPair(port);
	}
	
	public int[] expandToPortPair(int port)
	{
		return udpPortManager.expandToPortPair(port);
	}
	
	public int acquireUDPPortPair()
	{
		return udpPortManager.acquireUDPPortPair();
	}
	
	public void releaseUDPPortPair(int port)
	{
		udpPortManager.releaseUDPPortPair(port);
	}

	/**
	 * A stream with an id that is already cached replaces the earlier entry.
	 */
	public void cacheRTPStream(RTPStream rtpStream)
	{
		synchronized(streams)
		{
			streams.put(rtpStream.getStreamId(), rtpStream);
		}
	}

	/**
	 * Returns null when nothing is cached under streamId; because the entry is removed, a second
	 * call also returns null.
	 */
	public RTPStream uncacheRTPStream(String streamId)
	{
		RTPStream ret = null;
		synchronized(streams)
		{
			ret = streams.remove(streamId);
		}
		return ret;
	}
	
	public RTPDePacketizerList getDePacketizerList()
	{
		return dePacketizerList;
	}
	
	/**
	 * Returns the first name, in the order getDePacketizerItemNames gives, whose instance accepts
	 * the track. Entries with a null instance are skipped, and null is returned when none match.
	 */
	public String getDePacketizerName(RTPTrack track)
	{
		String name = null;

		for(String dePacketizerName : dePacketizerList.getDePacketizerItemNames())
		{
			IRTPDePacketizer dePacketizer = dePacketizerList.getDePacketizerItem(dePacketizerName).getInstance();
			if (dePacketizer != null && dePacketizer.canHandle(track))
			{
				name = dePacketizerName;
				break;
			}
		}
		
		return name;
	}

	/**
	 * Lets callers hold the same lock the methods below use, so a check followed by a put can be
	 * made atomic.
	 */
	public Object getRTSPTunnelingLock()
	{
		return rtspTunnelingSessions;
	}

	public RTSPTunnelingSession getRTSPTunnelingSession(String rtspTunnelingSessionId)
	{
		RTSPTunnelingSession session = null;
		synchronized (rtspTunnelingSessions)
		{
			session = rtspTunnelingSessions.get(rtspTunnelingSessionId);
		}
		return session;
	}

	public RTSPTunnelingSession removeRTSPTunnelingSession(String rtspTunnelingSessionId)
	{
		RTSPTunnelingSession session = null;
		synchronized (rtspTunnelingSessions)
		{
			session = rtspTunnelingSessions.remove(rtspTunnelingSessionId);
		}
		return session;
	}

	public boolean existsRTSPTunnelingSession(String rtspTunnelingSessionId)
	{
		boolean result = false;
		synchronized (rtspTunnelingSessions)
		{
			result = rtspTunnelingSessions.containsKey(rtspTunnelingSessionId);
		}
		return result;
	}

	public void putRTSPTunnelingSession(String rtspTunnelingSessionId, RTSPTunnelingSession session)
	{
		synchronized (rtspTunnelingSessions)
		{
			rtspTunnelingSessions.put(rtspTunnelingSessionId, session);
		}
	}

	/**
	 * Listeners are told about the session before it is shut down, and it is taken out of the
	 * registry afterwards. Any exception is logged with the session id, and the steps after it are
	 * skipped.
	 */
	public void shutdownRTPSession(RTPSession session)
	{
		String sessionId = session.getSessionId();
		try
		{
			RTPSessions sessions = getSessions();
			sessions.notifySessionDestroy(session.getAppInstance(), session);
			session.shutdown();
			
			sessions.removeSession(session);
			
			// The disconnect is logged only when a connect was logged, and the flag is then
			// cleared so a repeated call does not log twice.
			if (session.isLoggedConnect())
			{
				session.updateLoggingValues();
				
				// Logs the disconnect with status 200 and the session id.
				WMSLoggerFactory.getLoggerObj(session.getAppInstance()).info(null, null, JSON.endsWith("", 85 + 125), "", 200, sessionId);
				
				session.clearLoggingValues();
				
				session.setLoggedConnect(false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.getChars(43 - 47, "")+sessionId+JSON.endsWith("", 45 * 21), e);
		}
	}
}
