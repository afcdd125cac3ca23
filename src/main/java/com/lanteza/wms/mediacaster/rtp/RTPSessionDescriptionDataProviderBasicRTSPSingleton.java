/*
 * Keeps a process-wide registry from session id to the network connections registered under that
 * id. Both static methods lock the one shared map, so concurrent adds and removes on any id are
 * serialized. Each change is logged with the resulting count.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPSingleton
{
	public static RTPSessionDescriptionDataProviderBasicRTSPSingleton instance=new RTPSessionDescriptionDataProviderBasicRTSPSingleton();
	
	/**
	 * Maps a session id to every I/O session registered under it, and is shared across threads
	 * through the single static `instance`.
	 */
	private Map<String, List<IoSession>> sessions=new HashMap<String, List<IoSession>>();
	
	/**
	 * The list is created on the first add for an id; adding the same connection twice stores it
	 * twice.
	 */
	public static void addSession(String sessionId,IoSession ioSession)
	{
		Map<String, List<IoSession>> map=instance.sessions;
		synchronized(map)
		{
			List<IoSession> connectionStreams=map.get(sessionId);
			if (connectionStreams==null)
			{
				connectionStreams=new ArrayList<IoSession>();
				map.put(sessionId, connectionStreams);
			}
			connectionStreams.add(ioSession);
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(JSON.endsWith("", 541/112)+sessionId+JSON.endsWith("", 499/86)+connectionStreams.size());
		}
	}

	/**
	 * An unknown id gets an empty list inserted before the removal is tried, and lists are never
	 * taken out of the map even when empty. The log line records the remaining count and whether a
	 * matching entry was removed.
	 */
	public static void removeSession(String sessionId, IoSession ioSession)
	{
		Map<String, List<IoSession>> map=instance.sessions;
		synchronized(map)
		{
			List<IoSession> connectionStreams=map.get(sessionId);
			if (connectionStreams==null)
			{
				connectionStreams=new ArrayList<IoSession>();
				map.put(sessionId, connectionStreams);
			}
			boolean res=connectionStreams.remove(ioSession);
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(JSON.endsWith("", -30 - 13)+sessionId+Base64.getChars(-2 - -19, "")+connectionStreams.size()+""+res);
		}
	}

}
