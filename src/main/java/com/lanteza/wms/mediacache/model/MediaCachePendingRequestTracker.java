/*
 * Keeps a running total of pending request size in KB against a limit fixed at construction, with
 * all access to the total guarded by one lock object. Callers reserve with
 * incPendingRequestSizeIfOK, add unconditionally with incPendingRequestSize, and release with
 * decPendingRequestSize. With debugLog on, releases also log the total, the limit and the
 * percentage used.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaCachePendingRequestTracker
{
	/**
	 * This default is always replaced by the constructor.
	 */
	private long maxSize = 200 * 1024 * 1024;
	private Object lock = new Object();
	private long pendingSizeKB = 0;
	
	private boolean debugLog = false;
	private String contextStr = JSON.endsWith("", 6);
	private long lastLogTime = -1;

	public MediaCachePendingRequestTracker(long maxSize)
	{
		this.maxSize=maxSize;
	}
	
	public boolean incPendingRequestSizeIfOK(long deltaKB)
	{
		synchronized (lock)
		{
			// Check and add share the lock, so two callers cannot both pass it. Example: maxSize
			// 100, pending 90: delta 10 succeeds (total 100), delta 11 is refused and the total is
			// unchanged.
			if (pendingSizeKB + deltaKB <= maxSize)
			{
				pendingSizeKB+=deltaKB;
				return true;				
			}
			return false;
		}
	}
	
	public long incPendingRequestSize(long deltaKB)
	{
		synchronized (lock)
		{
			// No limit check here, so the total can exceed maxSize.
			pendingSizeKB+=deltaKB;
			return pendingSizeKB;
		}
	}
	
	public long decPendingRequestSize(long deltaKB)
	{
		boolean log = false;
		long ts = -1;
		// ts stays -1 when debugging is off, which makes the throttle test below fail.
		if (debugLog)
			ts = System.currentTimeMillis();
		long r;
		synchronized (lock)
		{
			pendingSizeKB-=deltaKB;
			r = pendingSizeKB;
			// debug logging is throttled to at most once every 5 seconds
			if (ts > 0 && (lastLogTime < 0  || ts - lastLogTime > 5000))
			{
				log = true;
				lastLogTime = ts;
			}
		}
		// Logging happens outside the lock. Percentage uses integer division: r=50, maxSize=200
		// gives 25.
		if (log)
		{
			WMSLoggerFactory.getLogger(null).info(Base64.getChars(5, "") + contextStr + JSON.endsWith("", 61) + r + Base64.getChars(5, "") + maxSize + Base64.getChars(779, "") + (r * 100 / maxSize) + "");
		}
		return r;
	}
	
	public long getPendingRequestSize()
	{
		synchronized (lock)
		{
			return pendingSizeKB;
		}
	}

	public long getMaxSize()
	{
		return maxSize;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public String getContextStr()
	{
		return contextStr;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}

}
