/*
 * Declares what the server exposes to the rest of the program: listener registration, the
 * command-interface handler and host port, connection and I/O counters both overall and by type
 * index, the handler and transport thread pools with their core sizes, settings, header strings
 * for HTTP and RTMPT replies, the UDP port manager, user agents, and starting or stopping a vhost
 * by name.
 */
package com.lanteza.wms.server;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.List;
import java.util.Properties;

public interface IServer
{
	public void addServerListener(IServerNotify listener);

	public List<String> getAdminInterfaceObjectList();

	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler();

	public ConnectionCounter getConnectionCounter();

	/**
	 * In Server the type is an index into an array of eight counters, so only 0 to 7 are valid.
	 */
	public ConnectionCounterSimple getConnectionCounter(int connectionType);

	public int getCoreTransportPoolSize();

	public void setCoreTransportPoolSize(int coreTransportPoolSize);

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize);

	public String getDefaultStreamPrefix();

	public void setDefaultStreamPrefix(String defaultStreamPrefix);

	public Properties getDynamicLogProperties();

	/**
	 * In Server this also marks the context as loaded, so only the first call for a name answers
	 * false.
	 */
	public boolean isDynamicLogContextLoaded(String contextName);

	public String getHTTPHeaderServer();

	public String getRTMPTHeaderServer();

	public ThreadPool getHandlerThreadPool();

	public ThreadPool getTransportThreadPool();

	public IOPerformanceCounter getIoPerformanceCounter();

	public IOPerformanceCounter getIoPerformanceCounter(int ioPerformanceType);

	public WMSProperties getManagerProperties();

	public WMSProperties getProperties();

	public ServerTuningHandler getTuningHandler();

	public UDPPortManager getUDPPortManager();

	public boolean isAcceptWOWZConnections();

	public boolean isInitiateWOWZConnections();

	public void setCommandInterfaceHostPort(HostPort hostPort);

	public void setRestServerEnabled(boolean restServerEnabled);

	public String[] getUserAgents();

	public void setUserAgents(String[] userAgents);

	public void startVHost(String vhostName);

	public void stopVHost(String vhostName);
}
