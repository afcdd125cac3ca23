/*
 * Owns one virtual host's session collection and a random guid that feeds key derivation. Once
 * init registers it with the host's idle workers, each idle tick may hand a timeout check of the
 * sessions to the handler thread pool. No more than one check runs at a time, and checks start no
 * more often than idleIntervalMs. shutdown unregisters the context, and doWatchdog forwards to the
 * sessions.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.UUID;

public class HTTPStreamerContext implements IIdleNotify
{
    /**
     * The running flag is read and written under the outer lock. The run method clears it after
     * the timeout check, even when the check throws, so the next idle tick can schedule another
     * run.
     */
    class HTTPStreamerIdleWorker implements Runnable
    {
        boolean running = false;
		long idleTime = -1;
		@Override
        public void run()
        {
    		try
    		{
    			sessions.checkTimeout(idleTime);
    		}
    		catch (Exception e)
    		{
    			WMSLoggerFactory.getLogger(HTTPStreamerContext.class).error(JSON.endsWith("", 4 - -38), e);
    		}

    		synchronized(lock)
    		{
    			running = false;
    		}
        }
    }
    
	private IVHost vHost = null;
	private HTTPStreamerSessions sessions = null;
	private int idleIntervalMs = 500;
	private long lastIdleTime = -1;
	private HTTPStreamerIdleWorker idleWorker = new HTTPStreamerIdleWorker();
	private Object lock = new Object();
	private String guid = null;
	
	@NoMBean
	public void doWatchdog()
	{
		HTTPStreamerSessions sessions = this.sessions;
		if (sessions != null)
			sessions.doWatchdog();
	}

	public HTTPStreamerContext(IVHost vHost)
	{
		this.vHost = vHost;
		sessions = new HTTPStreamerSessions(vHost);
		guid = UUID.randomUUID().toString();
	}
	
	public void regenerateGuid()
	{
		synchronized (guid)
		{
			guid = UUID.randomUUID().toString();
		}
	}
	
	public String getGuid()
	{
		synchronized (guid)
		{
			return guid;
		}
	}
	
	public byte[] getEncKey(IApplicationInstance appInstance, String remoteIP)
	{
		byte[] key = null;
		// Changing the guid through regenerateGuid changes every key derived afterwards for the
		// same application, instance and remote IP.
		String idStr = getGuid()+""+appInstance.getApplication().getName()+""+appInstance.getName()+""+remoteIP;
		byte[] keyDigest = MD5DigestUtils.generateHashBytes(idStr);
		if (keyDigest != null)
		{
			// The key is the first 16 bytes of the digest. If the digest comes back null, the
			// method returns null.
			key = new byte[16];
			System.arraycopy(keyDigest, 0, key, 0, key.length);
		}
		return key;
	}
	
	public HTTPStreamerSessions getSessions()
	{
		return sessions;
	}
	
	public IVHost getVHost()
	{
		return vHost;
	}
	
	@Override
	public void onIdle(long timeNow)
	{
		// lastIdleTime is updated only when a worker is actually dispatched. A tick skipped
		// because the worker is still busy therefore retries on the next tick. For example, with a
		// 500 interval and the last dispatch at 1000, a tick at 1400 is skipped and one at 1500
		// may dispatch.
		if (lastIdleTime == -1 || timeNow - lastIdleTime >= idleIntervalMs)
		{
			boolean run = false;
			synchronized(lock)
			{
				if (!idleWorker.running)
				{
					idleWorker.running = true;
					idleWorker.idleTime = timeNow;
					run = true;
				}
			}
			if (run)
			{
				lastIdleTime = timeNow;
				vHost.getHandlerThreadPool().execute(idleWorker);
			}
		}
	}
	
	public void init()
	{
		vHost.getIdleWorkers().registerIdleClient(this);
	}

	public void shutdown()
	{
		vHost.getIdleWorkers().unregisterIdleClient(this);
	}
}
