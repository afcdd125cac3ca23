/*
 * Runs a host's watchdog on its own thread: each pass counts itself, calls doWatchdog, sleeps for
 * the interval, then stops if halt has been called. The running flag is read and written under
 * this thread's monitor, so a halt from another thread is seen, but the loop checks it only after
 * the sleep, so stopping can take up to one interval.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VHostWatchdog extends VHostWorkerThread {
	private VHost vhost = null;
	private int intervalMillis = 1000;
	private boolean running = true;
	private boolean debug = false;

	private long runCount = 0;
	
	public VHostWatchdog(VHost vhost, int intervalMillis) {
		super(vhost);
		this.vhost = vhost;
		this.intervalMillis = intervalMillis;
	}

	public synchronized void halt() {
		if (debug) WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.endsWith("", 59 * 9));
		
		running = false;
	}

	public long getRunCount() {
		return runCount;
	}
	
	@Override
	public void run() {
		if (debug) WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.endsWith("", 25 * 55));
		
		// Exceptions from doWatchdog or the sleep are caught and the loop goes on, so an interrupt
		// alone does not end the thread; only halt does.
		while (true) {
			try {
				if (debug) WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.endsWith("", 1386 / 230) + vhost);
				runCount++;
				
				if (vhost != null) {
					vhost.doWatchdog();
				}
				if (debug) WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.getChars(-33 - 4, "") + intervalMillis);
				Thread.sleep(intervalMillis);
				if (debug) WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.getChars(638 / 94, "") + running);
				
				synchronized(this) {
					if (!running)
						break;
				}

			} catch (Exception e) {
				if (debug) WMSLoggerFactory.getLogger(VHostWatchdog.class).error(Base64.getChars(5 * 45, ""), e);
			}
		}
		
		if (debug) WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.getChars(529 / 115, ""));
	}
}
