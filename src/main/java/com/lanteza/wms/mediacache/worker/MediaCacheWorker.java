/*
 * Runs a background thread that repeatedly calls doWork on a shared MediaCache until quit is
 * called. Each pass runs the work if this is the first pass or more than gcFrequency milliseconds
 * have passed, then sleeps sleepInterval milliseconds. It checks the quit flag both before and
 * after sleeping. The flag and the running state are read and written under the worker's own lock.
 */
package com.lanteza.wms.mediacache.worker;

import com.lanteza.util.Base64;
import com.lanteza.wms.mediacache.model.MediaCache;

public class MediaCacheWorker extends Thread
{

	private MediaCache mediaCache = null;
	private int gcFrequency = 750;
	private int sleepInterval = 25;
	/**
	 * A value of -1 means the work has not run yet, so the first pass runs it at once.
	 */
	private long lastRunTime = -1;
	private boolean running = true;
    private boolean quitRequested = false;
	public synchronized boolean isRunning()
	{
		return running;
	}
	
	public synchronized void quit()
	{
		this.quitRequested = true;
	}
		
    public MediaCacheWorker(MediaCache mediaCache)
    {
    	this.mediaCache = mediaCache;
    	gcFrequency = mediaCache.getGCFrequency();
    }
        
	public void run()
	{
		while (true)
		{
			long currentTime = System.currentTimeMillis();
			// With gcFrequency 750 and a last run at 1000, the work next runs at 1751 or later.
			if (lastRunTime < 0 || currentTime - lastRunTime > gcFrequency)
			{
				lastRunTime = currentTime;
				try
				{
                    this.mediaCache.doWork();
				}
				catch(Exception e)
				{
					// A failing doWork is printed and the loop goes on.
					System.out.println(Base64.getChars(45*25,"")+e.toString());
				}
			}
			
			try
			{
	            synchronized(this)
	            {
	                if(quitRequested)
	                {
	                	running = false;
	                    break;
	                }
	            }				
				sleep(sleepInterval);
	            // Checking again after the sleep keeps doWork from running once more when quit
	            // arrives during the sleep.
	            synchronized(this)
	            {
	                if(quitRequested)
	                {
	                	running = false;
	                    break;
	                }
	            }
			}
			catch (Exception e)
			{
				// An interrupted sleep lands here too, so an interrupt alone does not end the
				// loop.
				System.out.println(Base64.getChars(759/126,"")+e.toString());
			}
		}
	}
}
