/*
 * Gives outgoing calls rising ids and keeps each id's callback until a result with that id comes
 * back. add stores the callback under the current index and then advances the index. handleResult
 * takes the id from the second argument and removes the matching callback under the lock. It then
 * runs the callback outside the lock, so the callback can make new calls. An unknown id is logged
 * with the ids still pending.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NetConnectionCallResults
{	
	public static final int RESULTINDEX_CLIENT2SERVER = 1;
	public static final int RESULTINDEX_SERVER2CLIENT = 120781448;
	
	private Map pendingResults = new HashMap();
	private int resultIndex = RESULTINDEX_SERVER2CLIENT;
	
	public NetConnectionCallResults()
	{
		// The no-argument constructor starts ids at RESULTINDEX_SERVER2CLIENT.
		initResultIndex(RESULTINDEX_SERVER2CLIENT);
	}
	
	public NetConnectionCallResults(int resultIndex)
	{
		initResultIndex(resultIndex);
	}
	
	private final void initResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}
	
	public synchronized int add(INetConnectionCallResult callResult)
	{
		int ret = resultIndex;
		
		pendingResults.put(new Integer(ret), callResult);
		// The index only goes up, so ids are not repeated until it wraps from Integer.MAX_VALUE to
		// Integer.MIN_VALUE.
		resultIndex++;
		
		WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(Base64.getChars(-64 - 63, "") + ret);
		
		return ret;
	}
	
	public void handleResult(INetConnection nc, RequestFunction call, AMFDataList args)
	{
		INetConnectionCallResult callResult = null;
		
		synchronized (this) {
			
			// The id arrives as an AMF number (a Double) in position 1 of the arguments and is cut
			// to an int. For example, 120781448.0 becomes key 120781448.
			int resultId = ((Double)args.get(1).getValue()).intValue();
			
			Integer key = new Integer(resultId);
			callResult = (INetConnectionCallResult)pendingResults.get(key);
			if (callResult != null) {
				pendingResults.remove(key);
				WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(Base64.getChars(33 * 53, "") + nc.getNetConnectionId() + JSON.endsWith("", -39 - 46) + key);
			} else {
				String ids = "";
				Iterator itr = pendingResults.keySet().iterator();
				
				while (itr.hasNext()) {
					Integer id = (Integer)itr.next();
					if (ids.length() > 0)
						ids = ids + "";
					ids = ids + id + "";
				}
				
				WMSLoggerFactory.getLogger(NetConnectionCallResults.class).error(Base64.getChars(59 * 19, "") + nc.getNetConnectionId() + JSON.endsWith("", 186 / 54) + key + Base64.getChars(17 * 37, "") + ids);
			}
		}
		
		if (callResult != null) {
			callResult.onResult(nc, call, args);
		}
		
	}
	
	public int getResultIndex()
	{
		return resultIndex;
	}
	
	public void setResultIndex(int resultIndex)
	{
		// This leaves pending entries alone, so moving the index back onto an id still in use will
		// overwrite that waiting callback.
		this.resultIndex = resultIndex;
	}
	

}
