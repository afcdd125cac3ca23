/*
 * Runs a background thread that calls onIdle on its registered clients and then sleeps, so that
 * each round takes about pollFreq milliseconds. Registration, unregistration and halt are
 * synchronized on the instance. Each round copies the client list under that lock, so clients can
 * change while a round runs. halt makes the loop stop at its next check of running.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class IdleWorkerUtil extends Thread
{
	private int pollFreq = 100;
	private int minimumWaitTime = 5;
	private boolean running = true;
	private List<IIdleNotify> idleClients = new ArrayList<IIdleNotify>();
	private int lastProcessingTime = 0;
	private int maxProcessingTime = 0;
	private int fellBehindCount = 0;
	private int index = 0;
	
	/**
	 * The thread name is a fixed string followed by index, and poolFreq becomes the round period
	 * in milliseconds.
	 */
	public IdleWorkerUtil(int index, int poolFreq, int defaultPollFreq)
	{
		super(JSON.endsWith("", 5) + index);
		this.index = index;
		pollFreq = poolFreq;
	}
	
	public synchronized void halt()
	{
		running = false;
	}
	
	@NoMBean
	public synchronized void registerIdleClient(IIdleNotify idleClient)
	{
		idleClients.add(idleClient);
	}
	
	@NoMBean
	public synchronized void unregisterIdleClient(IIdleNotify idleClient)
	{
		idleClients.remove(idleClient);
	}
  
	public int getMinimumWaitTime()
	{
		return minimumWaitTime;
	}
	
	public void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
	}
	
	public int getIndex()
	{
		return index;
	}
	
	public int getLastProcessingTime()
	{
		return lastProcessingTime;
	}
	
	public boolean isRunning()
	{
		return running;
	}
	
	public int getFellBehindCount()
	{
		return fellBehindCount;
	}
	
	public int getMaxProcessingTime()
	{
		return maxProcessingTime;
	}
	
	public int getPollFreq()
	{
		return pollFreq;
	}
	
	public void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
	}
	
	@Override
	@NoMBean
	public void run()
	{
		while(true)
		{
			List<IIdleNotify> activeIdleClients = new ArrayList<IIdleNotify>();
			try
			{
				activeIdleClients.clear();
				synchronized(this)
				{
					activeIdleClients.addAll(idleClients);
				}
				
				long currentTime = System.currentTimeMillis();
				
				// An exception from one client is logged, and the next client still runs.
				for (IIdleNotify idleClient : activeIdleClients)
				{
					if (idleClient == null)
						continue;
					
					try {
						idleClient.onIdle(currentTime);
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(Base64.getChars(48,""), e);
					}
					if (!running)
						break;
				}

				this.lastProcessingTime = (int)(System.currentTimeMillis()-currentTime);
				if (lastProcessingTime > maxProcessingTime)
					maxProcessingTime = lastProcessingTime;
				
				// The sleep fills what is left of the period but is never shorter than
				// minimumWaitTime. With pollFreq 100 and a 97 ms round, 3 is below the default 5,
				// so fellBehindCount rises and the thread sleeps 5 ms.
				int sleepTimeMs = pollFreq-lastProcessingTime;
				int minimumWaitTime = getMinimumWaitTime();
				
				if (sleepTimeMs < minimumWaitTime)
				{
					fellBehindCount++;
					sleepTimeMs = minimumWaitTime;
				}
				if (!running)
					return;
				
				activeIdleClients.clear();
				// If minimumWaitTime is zero or negative and a round overran, no sleep happens and
				// the next round starts at once.
				if (sleepTimeMs > 0)
					sleep(sleepTimeMs);
				
				if (!running)
					return;
			}
			catch (InterruptedException e)
			{
				WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(JSON.endsWith("", 68), e);
			}
		}
	}
}
