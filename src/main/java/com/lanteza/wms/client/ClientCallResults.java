/*
 * Routes call results back to their handlers. add stores an IModuleCallResult under the next
 * integer index and returns that index. handleResult later reads the index from an incoming
 * message, removes the entry and invokes the stored handler. Indices count up from a start value
 * set at construction or through setResultIndex.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class ClientCallResults
{
	public static final int RESULTINDEX_CLIENT2SERVER = 1;
	public static final int RESULTINDEX_SERVER2CLIENT = 120781448;

	/**
	 * Keyed by Integer index; each entry lives from add until the matching result arrives.
	 */
	private Map results = new HashMap();
	private int nextIndex = RESULTINDEX_SERVER2CLIENT;

	public ClientCallResults()
	{
		resetIndex(RESULTINDEX_SERVER2CLIENT);
	}

	public ClientCallResults(int index)
	{
		resetIndex(index);
	}

	private final void resetIndex(int index)
	{
		nextIndex = index;
	}

	public synchronized int add(IModuleCallResult result)
	{
		// Returns the index before incrementing: starting at 1, the first add returns 1 and leaves
		// nextIndex at 2.
		int index = nextIndex;
		results.put(new Integer(index), result);
		nextIndex++;
		return index;
	}

	public void handleResult(IClient client, RequestFunction request, AMFDataList message)
	{
		IModuleCallResult result = null;

		synchronized (this)
		{
			// The index is the message's second element, read as a Double and truncated, so 7.0
			// selects entry 7.
			Integer index = new Integer(((Double) message.get(1).getValue()).intValue());
			result = (IModuleCallResult) results.get(index);

			// Removing the entry makes each handler fire at most once; an unknown or repeated
			// index is only logged.
			if (result != null)
				results.remove(index);
			else
			{
				WMSLoggerFactory.getLogger(ClientCallResults.class).error(Base64.getChars(19 * 43, "") + index);
			}
		}

		// The handler runs after the lock is released, so other threads can add or resolve results
		// in the meantime.
		if (result != null)
		{
			result.onResult(client, request, message);
		}
	}

	public int getResultIndex()
	{
		return nextIndex;
	}

	public void setResultIndex(int nextIndex)
	{
		this.nextIndex = nextIndex;
	}
}
