package com.lanteza.wms.dvr;

/**
 * Declares the clock a purge works from and the last purge time.
 */
public interface IDvrPurgeController
{
	public long getCurrentTime();
	public void setCurrentDvrTime(long dvrTime);
	public long getLastPurgeTime();
}
