/*
 * Opens outbound TCP sessions for media casters through a MINA SocketConnector, built on first use
 * from the virtual host's media caster settings. connect blocks until the attempt finishes. It
 * returns the session, or null after logging when MINA reports a RuntimeIOException, and it can
 * optionally bind a local source address.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class MediaCasterConnection
{
	private VHost vhost = null;
    private SocketConnector connector = null;
    private SocketConnectorConfig connectorConfig = null;

    public MediaCasterConnection(VHost vhost)
	{
		this.vhost = vhost;
	}
    
    /**
     * Builds the connector and its config together on the first call, using the virtual host's
     * processor count, executor and host-port settings; later calls reuse them.
     */
    private final SocketConnector getConnector()
    { 
        if (connector==null)
        {
	        connector = new SocketConnector(this.vhost.getMediaCasterSettings().getMediaCasterProcessorCount(), this.vhost.getThreadPool().getExecutor());
	        connectorConfig = new SocketConnectorConfig();
	        this.vhost.getMediaCasterSettings().getMediaCasterHostPortConfig().configureSocketConnector(connectorConfig);
        }
        return connector;
    }
    
    public IoSession connect(IoHandlerAdapter mscph, String destAddress, int destPort, int connectTimeout) 
    {
    	return connect(mscph, destAddress, destPort, connectTimeout, null);
    }
    
    public IoSession connect(IoHandlerAdapter mscph, String destAddress, int destPort, int connectTimeout, String srcAddress) 
    {
        // Calling getConnector here also makes sure connectorConfig exists before it is passed
        // below.
        SocketConnector connector = getConnector();
        IoSession session = null;
        try
        {
        	ConnectFuture future = null;
        	if (srcAddress == null)
        	{
	        	future = connector.connect(new InetSocketAddress(	destAddress, 
	        														destPort), 
	        														mscph, 
	        														connectorConfig);
        	}
        	else
        	{
        		// Port 0 asks the system for any free local port; it is also used when the port
        		// text fails to parse as an integer.
        		int srcPort = 0;
        		int k = srcAddress.indexOf("");
        		if (k >= 0)
        		{
	        		try
	        		{
	        			srcPort = Integer.parseInt(srcAddress.substring(k+1));
	        		}
	        		catch(Exception e) { srcPort = 0; }
	        		srcAddress = srcAddress.substring(0, k);
        		}
        		
	        	future = connector.connect(new InetSocketAddress(	destAddress, 
	        														destPort), 
	        														new InetSocketAddress(	srcAddress, 
  	  																						srcPort),
										  					mscph, 
										  					connectorConfig);
        	}
       
        	// join waits for the attempt to finish; on failure getSession throws
        	// RuntimeIOException, which is caught below, so the method returns null. Other
        	// exceptions propagate.
        	future.join();
        	session = future.getSession();
        }
        catch (RuntimeIOException e) 
        {
        	WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterConnection.class);
            logger.error(Base64.getChars(-50 - -56, "") + destAddress + "" + destPort + JSON.endsWith("", 11 * 39), e);
        }
        return session;
    }
}
