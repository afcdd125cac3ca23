/*
 * Runs I/O work on a shared thread pool that can be created and torn down at runtime. init builds
 * a cached thread pool with its own thread factory and publishes it under a lock. terminate
 * unpublishes the pool and shuts it down. The submit methods and getExecutor all read the current
 * pool through currentExecutor, so work submitted before init or after terminate is silently
 * dropped. The monitoring getters report zero when no pool or queue exists.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

public class IOScheduler
{
	public final static int DEFAULT_POOLSIZE = 20;
	
    private ThreadPoolExecutor executor = null;
    private LinkedBlockingQueue queue = null;
    private int threadCount = 0;
    /**
     * Guards only the executor reference, so a reader sees the old pool, the new pool or null,
     * never a half-set value.
     */
    private Object lock = new Object();

    @NoMBean
	public void init(int poolSize)
	{    	
    	class SimpleThreadFactory implements ThreadFactory
    	{
    		public Thread newThread(Runnable r)
    		{
    	        Thread th = null;
    	        try
    	        {
    	            th = new Thread(r);
    	            th.setPriority(5);    	            
    	            // Names each thread with a fixed prefix plus the incremented counter, so the
    	            // first thread created gets the suffix 1.
    	            th.setName(Base64.getChars(1 + 41,"")+(++threadCount));
    	        }
    	        catch (Exception e)
    	        {
    	            WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.getChars(653 / 163,""), e);
    	        }
    	        // Any failure is logged here before null is handed back to the pool as the
    	        // factory's result.
    	        if (th == null)
    	        	WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.getChars(221 / 52,""));
    	        return th;
    		}
    	}
		
    	SimpleThreadFactory tf = new SimpleThreadFactory();
		
    	queue = new LinkedBlockingQueue();
        // The cast holds because the standard JDK cached pool is a ThreadPoolExecutor; the factory
        // is swapped in before any task is submitted, so every worker comes from it.
        ThreadPoolExecutor newExecutor = (ThreadPoolExecutor)Executors.newCachedThreadPool();
        newExecutor.setThreadFactory(tf);
    	// Publishing only after the pool is fully configured means no caller can submit to a pool
    	// that still has the default factory.
    	synchronized(lock)
    	{
            executor = newExecutor;		
    	}
	}
    
    @NoMBean
	public void terminate()
	{
    	ThreadPoolExecutor localExecutor = null;
    	// The reference is cleared under the lock but shutdown runs outside it; tasks already
    	// handed over still run, while later submissions find null and are dropped.
    	synchronized(lock)
    	{
    		localExecutor = executor;
    		executor = null;
    	}
    	
    	if (localExecutor != null)
    		localExecutor.shutdown();
	}
    
    @NoMBean
	public void execute(IIORequest ioRequest)
	{
    	ThreadPoolExecutor localExecutor = currentExecutor();
    	if (localExecutor != null)
    	{
    		// State 1 is set before the request is queued;
    		// ScheduledRandomAccessReaderWrapper.waitForIO treats this state as a request not yet
    		// started and may redirect it. The request must also implement Runnable, or the cast
    		// fails.
    		ioRequest.setState(1);
    		localExecutor.execute((Runnable)ioRequest);
    	}
	}
    
    @NoMBean
	public void executeRaw(Runnable ioRequest)
	{
    	ThreadPoolExecutor localExecutor = currentExecutor();
    	
    	if (localExecutor != null)
    		localExecutor.execute(ioRequest);
	}
    
    @NoMBean
    public Executor getExecutor()
    {
    	return currentExecutor();
    }
    
    private final ThreadPoolExecutor currentExecutor()
    {
    	ThreadPoolExecutor localExecutor = null;
    	synchronized(lock)
    	{
    		localExecutor = executor;
    	}
    	return localExecutor;
    }
    
    /**
     * Returns 0 before init and after terminate.
     */
    public int getActiveCount()
    {
    	ThreadPoolExecutor localExecutor = currentExecutor();
    	if (localExecutor != null)
    		return localExecutor.getActiveCount();
    	return 0;
    }
    
    public int getPoolSize()
    {
    	ThreadPoolExecutor localExecutor = currentExecutor();
    	// Reports the pool's maximum size rather than the number of live threads.
    	if (localExecutor != null)
    		return localExecutor.getMaximumPoolSize();
    	return 0;
    }
    
    public int getQueueSize()
    {
    	// The queue exists only after init; before that the size is reported as 0.
    	if (queue != null)
    		return queue.size();
    	return 0;
    }
}
