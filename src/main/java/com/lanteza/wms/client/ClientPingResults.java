/*
 * Holds the pings sent to one client, keyed by ping id, until an answer arrives or they time out.
 * add records the send time and callback. handleResult removes the entry under the lock and runs
 * the callback outside it. checkPingTimeout gathers the expired ids first and then answers each as
 * not valid through handleResult.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.module.IModulePingResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pings sent to a client and waiting for their answer.
 */
public class ClientPingResults
{
	class PendingPing
	{
		long timeSent = 0;
		IModulePingResult result = null;
	}

	private Map<Integer, PendingPing> pendingPings = new HashMap<Integer, PendingPing>();

	public synchronized void add(long timeSent, int pingId, IModulePingResult result)
	{
		PendingPing ping = new PendingPing();
		ping.timeSent = timeSent;
		ping.result = result;
		pendingPings.put(pingId, ping);
	}

	public void handleResult(Client client, int pingId, boolean isValid)
	{
		PendingPing ping;
		synchronized(this)
		{
			// Removing under the lock makes each ping answered at most once: an answer arriving
			// after its timeout finds nothing. A repeated id in add replaces the earlier ping.
			ping = pendingPings.remove(pingId);
		}
		if (ping != null && ping.result != null)
			ping.result.onResult(client, ping.timeSent, pingId, isValid);
	}

	/**
	 * Answers the pings older than the client's ping timeout as not valid.
	 */
	public void checkPingTimeout(Client client, long timeNow)
	{
		int timeout = client.getPingTimeout();
		// A timeout of 0 or less switches expiry off, so pings then wait for a real answer.
		if (timeout <= 0)
			return;
		List<Integer> expired = new ArrayList<Integer>();
		synchronized(this)
		{
			for (Map.Entry<Integer, PendingPing> entry : pendingPings.entrySet())
			{
				if (timeNow - entry.getValue().timeSent > timeout)
					expired.add(entry.getKey());
			}
		}
		for (Integer pingId : expired)
			handleResult(client, pingId, false);
	}
}
