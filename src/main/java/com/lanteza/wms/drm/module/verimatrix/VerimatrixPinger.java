/*
 * Runs as a background thread that calls the module's ping every interval milliseconds until
 * doStop is called. A failed ping or an interrupted sleep is logged, and the loop carries on.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VerimatrixPinger extends Thread
{
	protected boolean running = true;
	protected Object lock = new Object();
	protected ModuleDRMVerimatrix module = null;
	protected int interval = 4000;
	
	public VerimatrixPinger()
	{
	}
	
	public void setInterval(int interval)
	{
		this.interval = interval;
	}
	
	public void setModule(ModuleDRMVerimatrix module) {
		this.module = module;
	}
	
	public void doStop() {
		synchronized(lock) {
			running = false;
		}
	}
	
	public void run() {
		
		while(true) {
			// do ping
			try
			{
				if(this.module != null) {
					this.module.ping();
				}
				
				Thread.sleep(interval);
				
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPinger.class).error(Base64.getChars(285 / 64, ""), e);
			}
			
			//Check to see if we die
			synchronized(lock) {
				if(running == false) {
					break;
				}				
			}
		}
	}
}
