/*
 * Runs a background loop that calls the server's doWatchdog, sleeps for interval milliseconds,
 * then checks the running flag and exits once halt has cleared it. halt and the loop's check both
 * synchronize on this thread object, so the cleared flag is seen by the loop. Stopping can take up
 * to one full interval, because the flag is only read after the sleep. An interrupted sleep is
 * logged when debugging, and the loop continues.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostWatchdog;

public class ServerWatchdog extends Thread
{
	private int interval = 500;
	private boolean running = true;
	private IServer server = null;
	private boolean debug=false;

	public ServerWatchdog(IServer server, int interval)
	{
		super(Base64.getChars(35 * 25, ""));
		this.server = server;
		this.interval = interval;
	}

	public synchronized void halt()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.getChars(4 + 95, ""));
		running = false;
	}

	@Override
	public void run()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.getChars(698 / 110, ""));

		while(true)
		{
			try
			{
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.endsWith("", 37 * 63)+server);
				
				// The cast requires the concrete Server class; with a null server the loop still
				// sleeps and checks the flag.
				if (server != null)
					((Server)server).doWatchdog();

				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.endsWith("", 56 + 123)+interval);

				Thread.sleep(interval);

				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.endsWith("", 11 - 2)+running);
				
				synchronized(this)
				{
					if (!running)
						break;
				}
			}
			catch (InterruptedException e)
			{
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).error(JSON.endsWith("", 125 - 49), e);
			}
		}

		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.getChars(2 + 82, ""));
	}
}
