/*
 * Shared base for transcoder workers that run as a Runnable on either the virtual host's handler
 * thread pool or a private single-thread executor. init binds the worker to a
 * LiveStreamTranscoder, picks the pool from a transcoder property and copies the session's native
 * handles. runIfNeeded schedules the worker only when it is not already running and the subclass
 * reports waiting work. The running flag, the active flag and the frame count are guarded by one
 * lock, which getLock exposes to subclasses.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class TranscoderWorkerBase implements Runnable, ITranscoderWorker
{
	/**
	 * Set true by runIfNeeded before scheduling, so at most one run is queued at a time.
	 */
	protected boolean isRunning = false;
	protected Object lock = new Object();
	/**
	 * Private executor, created on first use when the virtual host pool is not used.
	 */
	protected ExecutorService threadPool = null;
	protected ThreadPool threadPoolVHost = null;
	protected int maxCycleCount = 20;
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderSession transcodingSession = null;
	protected TranscoderSessionNative nativeSession = null;
	protected long nativeObj = 0;
	protected boolean active = true;
	protected long frameCount = 0;
	protected String contextStr = Base64.getChars(1277/227, "");
	protected boolean useVHostThreadPool = false;
	
	public String getContextStr()
	{
		return this.contextStr;
	}

	protected abstract boolean isWorkWaiting(); 

	/**
	 * Must run before runIfNeeded. The virtual host pool is used only if the boolean property is
	 * set; otherwise threadPoolVHost stays null.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;

		useVHostThreadPool = liveStreamTranscoder.getProperties().getPropertyBoolean(JSON.endsWith("", 45*29), useVHostThreadPool);
		if(useVHostThreadPool)
		{
			threadPoolVHost = liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool();
			WMSLoggerFactory.getLogger(TranscoderWorkerBase.class).info(JSON.endsWith("", 76+2)+liveStreamTranscoder.getContextStr()+JSON.endsWith("", 3-(-16)));
		}

		transcodingSession=liveStreamTranscoder.getTranscodingSession();
		nativeSession = transcodingSession.getNativeSession();
		nativeObj = transcodingSession.getNativeObj();				
	}

	public void doNativeLogging()
	{
		if (transcodingSession != null)
			transcodingSession.doNativeLogging();
	}

	public Object getLock()
	{
		return this.lock;
	}

	public boolean isRunning()
	{
		boolean result = false;
		synchronized(lock)
		{
			result=isRunning;
		}
		return result;
	}
	
	/**
	 * The check of isRunning and isWorkWaiting and the setting of the flag all happen under lock,
	 * so two concurrent callers cannot both submit the worker.
	 */
	protected void runIfNeeded()
	{		
		synchronized(lock)
		{
			if(isRunning == false)
			{
				if(isWorkWaiting())
				{
					isRunning=true;
					if(threadPoolVHost != null)
						threadPoolVHost.execute(this);
					else
					{
						if(threadPool == null)
							threadPool = Executors.newSingleThreadExecutor();
						this.threadPool.submit(this);				
					}
				}
			}
		}
	}
	
	public int getMaxCycleCount()
	{
		return maxCycleCount;
	}
	public void setMaxCycleCount(int maxCycleCount)
	{
		this.maxCycleCount = maxCycleCount;
	}

	public boolean isActive()
	{
		boolean result=false;
		synchronized(lock)
		{
			result=active;
		}
		return result;
	}

	public void setActive(boolean active)
	{
		synchronized(lock)
		{
			this.active = active;
		}		
	}

	/**
	 * Marks the worker inactive and reports whether a run was in progress at that moment, so the
	 * caller can tell whether work may still be executing.
	 */
	public boolean deactivate()
	{
		boolean result = false;
		synchronized (lock)
		{
			active = false;
			result = isRunning;
		}
		return result;
	}
	
	
	/**
	 * Shuts down only the private executor; the shared virtual host pool is left running.
	 */
	public void destroy()
	{
		try
		{
			synchronized(lock)
			{
				if(threadPool != null)
					threadPool.shutdown();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerBase.class).info(Base64.getChars(30+44, ""));
		}
		
	}
	
	/**
	 * Returns the count before incrementing, so the first call returns 0.
	 */
	public long incFrameCount()
	{
		long result = 0;
		synchronized(lock)
		{
			result=frameCount++;
		}		
		return result;
	}
	
	public long getFrameCount()
	{
		long result = 0;
		synchronized(lock)
		{
			result=frameCount;
		}		
		return result;
	}

	public void setFrameCount(long frameCount)
	{
		synchronized (lock)
		{
			this.frameCount=frameCount;
		}		
	}

	/**
	 * True once at least one frame has been counted.
	 */
	public boolean isEncoderInUse()
	{
		boolean result = false;
		synchronized (lock)
		{
			result=frameCount > 0;
		}
		return result;		
	}
}
