/*
 * Keeps the data encode sessions of a transcoder session by destination name, in a map guarded by
 * this object's own lock.
 */
package com.lanteza.wms.transcoder.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The data (metadata) side of a transcoder session: one encode per destination.
 */
public class TranscoderSessionData
{
	private Object lock = new Object();
	private TranscoderSession session = null;
	private Map<String, TranscoderSessionDataEncode> encodeSessions = new HashMap<String, TranscoderSessionDataEncode>();

	public TranscoderSessionData(TranscoderSession session)
	{
		this.session = session;
	}

	public Object getLock()
	{
		return lock;
	}

	public TranscoderSessionDataEncode addEncodeSession(String name)
	{
		// The session is created outside the lock, and only the map update is locked. Adding the
		// same name twice replaces the earlier session in the map and returns the new one.
		TranscoderSessionDataEncode encodeSession = new TranscoderSessionDataEncode(name);
		synchronized (lock)
		{
			encodeSessions.put(name, encodeSession);
		}
		return encodeSession;
	}

	public TranscoderSessionDataEncode getEncode(String name)
	{
		synchronized (lock)
		{
			return encodeSessions.get(name);
		}
	}
}
