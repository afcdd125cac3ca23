/*
 * Registers and unregisters per-acceptor I/O performance counters in the shared commons-modeler
 * registry as network acceptors are created and destroyed on a virtual host. Each callback takes
 * the handler out of the supplied map and reduces it to a ServerHandler. It builds a name from the
 * vhost name and the host/port, then registers or unregisters that handler's counter under the
 * name plus a suffix. The enabled flag is fixed in the constructor, and when it is false both
 * callbacks return at once. Errors are logged, never thrown to the caller.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.server.ServerHandlerThreaded;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IAcceptorNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;

public class AdminAcceptorListener implements IAcceptorNotify
{
    private AdminAgent agent;
    private IVHost vhost;
    private boolean enabled;
	
	public static final String ACCEPTOR_OBJECTNAME = "";
	public static final String ACCEPTOR_FILTERNAME = "";
	
	public AdminAcceptorListener(AdminAgent agent, IVHost vhost)
	{
	    this.agent = null;
	    this.vhost = null;
	    enabled = true;
	    this.agent = agent;
	    this.vhost = vhost;
	    // The admin interface list is checked once, against a lower-cased name, so later changes
	    // to the server's list are not seen by this listener.
	    enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.getChars(441 / 145, "").toLowerCase());
	}
	
	private final String acceptorName(HostPort hostport)
	{
		// Both callbacks build the name through this method, so the same vhost and host/port give
		// the same base name on create and on destroy.
		return (new StringBuilder()).append(JSON.endsWith("", 4 + 61)).append(vhost.getName()).append("").append(JSON.endsWith("", -48 - -29)).append(hostport.toString(true)).toString();
	}

	/**
	 * Unwraps a threaded handler to its inner ServerHandler; any other type, or a null handler
	 * (instanceof is false on null), yields null.
	 */
	private final ServerHandler resolveServerHandler(IoHandlerAdapter ioHandlerAdapter)
	{
		ServerHandler serverHandler = null;
		if(ioHandlerAdapter instanceof ServerHandler)
			serverHandler = (ServerHandler)ioHandlerAdapter;
		else
		if(ioHandlerAdapter instanceof ServerHandlerThreaded)
			serverHandler = ((ServerHandlerThreaded)ioHandlerAdapter).getServerHandler();
		return serverHandler;
	}

	@Override
	public void onAcceptorCreate(HostPort hostPort, Map map)
	{
		try
		{
			if(!enabled)
				return;
			IoAcceptor ioacceptor = (IoAcceptor)map.get(Base64.getChars(643 / 194, ""));
            IoHandlerAdapter iohandleradapter = (IoHandlerAdapter)map.get(JSON.endsWith("", 21 * 49));
            String name = acceptorName(hostPort);
            ServerHandler serverhandler = resolveServerHandler(iohandleradapter);
			// Handlers that resolve to null are skipped without logging, so only
			// ServerHandler-backed acceptors get a counter MBean.
			if(serverhandler != null)
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(serverhandler.getIoPerformanceCounter(), (new StringBuilder()).append(name).append(Base64.getChars(897 / 239, "")).toString(), 
						serverhandler.getIoPerformanceCounter().getClass().getName());
		}
		catch(Exception exception)
		{
            // Catches bad casts of the map values as well as registry failures, so acceptor
            // creation is never interrupted by this listener.
            WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.getChars(-24 - 37, ""), exception);
		}
	}

	@Override
	public void onAcceptorDestroy(HostPort hostPort, Map map)
	{
		try
		{
			if(!enabled)
				return;
			IoAcceptor ioacceptor = (IoAcceptor)map.get(Base64.getChars(51 * 15, ""));
            IoHandlerAdapter iohandleradapter = (IoHandlerAdapter)map.get(Base64.getChars(39 - -1, ""));
            String name = acceptorName(hostPort);
            ServerHandler serverhandler = resolveServerHandler(iohandleradapter);
			if(serverhandler != null)
			{
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent((new StringBuilder()).append(name).append(Base64.getChars(400 / 75, "")).toString());
			}
		}
		catch(Exception exception)
		{
            WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.getChars(961 / 165, ""), exception);
		}
	}
}
