/*
 * Declares what an application under a virtual host exposes. Callers can look up and shut down its
 * named instances and register listeners that hear as instances are created and destroyed. It also
 * gives per-application counters, properties and running time.
 */
package com.lanteza.wms.application;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

/**
 * An application of a virtual host and its application instances.
 */
public interface IApplication
{
	public void addApplicationInstanceListener(IApplicationInstanceNotify notify);

	public IApplicationInstance getAppInstance(String appInstanceName);

	public List<String> getAppInstanceNames();

	public String getApplicationPath();

	public String getConfigPath();

	public ConnectionCounter getConnectionCounter();

	public ConnectionCounterSimple getConnectionCounter(int type);

	public IOPerformanceCounter getIoPerformanceCounter();

	public IOPerformanceCounter getIoPerformanceCounter(int mediaStreamTypeId);

	public String getName();

	public WMSProperties getProperties();

	/**
	 * This method returns nothing, so it can only answer by writing into the boolean array passed
	 * in, which the caller allocates; IApplicationInstance has the same form.
	 */
	public void getProtocolUsage(boolean[] protocolsToCheck);

	public double getTimeRunningSeconds();

	public IVHost getVHost();

	public boolean isAppInstanceLoaded(String instanceName);

	public boolean isRunning();

	public void removeApplicationInstanceListener(IApplicationInstanceNotify notify);

	public void shutdown(boolean propertiesWriteLock);

	public void shutdownAppInstance(String appInstanceName);
}
