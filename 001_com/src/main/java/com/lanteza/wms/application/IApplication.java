package com.lanteza.wms.application;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.vhost.IVHost;
import java.util.List;

public interface IApplication
{
	void addApplicationInstanceListener(IApplicationInstanceNotify notify);
	IApplicationInstance getAppInstance(String appInstanceName);
	List<String> getAppInstanceNames();
	String getApplicationPath();
	String getConfigPath();
	ConnectionCounter getConnectionCounter();
	ConnectionCounterSimple getConnectionCounter(int type);
	IOPerformanceCounter getIoPerformanceCounter();
	IOPerformanceCounter getIoPerformanceCounter(int mediaStreamTypeId);
	String getName();
	WMSProperties getProperties();
	void getProtocolUsage(boolean[] protocolsToCheck);
	double getTimeRunningSeconds();
	IVHost getVHost();
	boolean isAppInstanceLoaded(String instanceName);
	boolean isRunning();
	void removeApplicationInstanceListener(IApplicationInstanceNotify notify);
	void shutdown(boolean propertiesWriteLock);
	void shutdownAppInstance(String appInstanceName);
}
