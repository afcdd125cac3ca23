/*
 * A receive-only thread that shares one MulticastSocket on a fixed port among several multicast
 * groups. The constructor opens and configures the socket at once. bind and unbind join and leave
 * groups and keep a map from host-address string to RTPMulticastGroup. run receives datagrams and
 * passes a copy of each to a group's handleMessage along with the executor, looking the group up
 * by boundAddress (the address from the most recent bind) rather than by the datagram's own
 * addresses. quit only sets a flag, which the loop checks after each receive, timeout or error.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener2 extends Thread
{
	/**
	 * Cleared by run when it stops or finds no socket.
	 */
	private boolean running = true;
	private boolean stopRequested = false;
    /**
     * Null if the constructor in openSocket failed; bind still records groups in that case, and
     * run exits at once.
     */
    private MulticastSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private Executor executor = null;
	private int port = 0;
	/**
	 * Keyed by the InetAddress.getHostAddress form, so different spellings that resolve to one
	 * address share an entry; guarded by this object's lock.
	 */
	private Map<String, RTPMulticastGroup> groups = new HashMap<String, RTPMulticastGroup>();
	/**
	 * Set by each bind; run uses it to pick the group for every datagram.
	 */
	private InetAddress boundAddress = null;

	
	public RTPMulticastListener2(RTPUDPDatagramConfig config, int port, Executor executor)
	{
		this.config = config;
		this.executor = executor;
		this.port = port;
		this.openSocket();
	}
	
	/**
	 * A failure in the constructor leaves socket null; a failure in a later setter keeps the
	 * socket with the remaining options unset.
	 */
	private final void openSocket()
	{		
        try
        {
        	socket = new MulticastSocket(this.port);
    	
        	socket.setTrafficClass(config.getTrafficClass());
        	socket.setReceiveBufferSize(config.getReceiveBufferSize());
    	
        	socket.setReuseAddress(config.isReuseAddress());
        
        	socket.setSoTimeout(config.getMulticastTimeout());
        }
        catch (Exception e)
        {
    	    WMSLogger logger = WMSLoggerFactory.getLogger(RTPMulticastListener.class);
    	    logger.error(JSON.endsWith("", 52+123), e);
        }		
	}
	
	/**
	 * Only flags the stop; the thread ends after its next receive, timeout or error and closes the
	 * socket itself.
	 */
	public synchronized void quit()
	{
		this.stopRequested = true;
	}
	
	public synchronized boolean isRunning()
	{
		return this.running;
	}
	
	/**
	 * Leaves every joined group but keeps the map and the thread running, so the caller still has
	 * to call quit. A single try wraps the loop, so one failure ends it and later groups are not
	 * left.
	 */
	public synchronized void unbindAll()
	{
		try
		{
			Iterator<String> it = groups.keySet().iterator();
			while (it.hasNext())
			{
				String key = it.next();
				RTPMulticastGroup group = this.groups.get(key);
				if (group != null)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(RTPUDPTransportMina.class);
					logger.info(Base64.getChars(104+45, "")+ key +""+this.port);

					InetAddress groupAddress = InetAddress.getByName(key);
					if (this.socket != null)
					{
						this.socket.leaveGroup(groupAddress);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPMulticastListener.class);
			logger.error(Base64.getChars(60+33, ""), e);
		}
	}
	
	/**
	 * Returns the number of groups still bound, or -1 on failure; the transport uses a result of
	 * zero to quit the thread.
	 */
	public synchronized int unbind(String address)
	{
		int res = -1;
		
		try
		{
			//leave group with multicast socket
			InetAddress groupAddress = InetAddress.getByName(address);
			
			// Normalised the same way as in bind so the key matches.
			String addr = InetAddress.getByName(address).getHostAddress();
			
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPUDPTransportMina.class);
			logger.info(Base64.getChars(38+43, "")+ addr +""+this.port);

			RTPMulticastGroup groupContext = this.groups.remove(addr);
			// Only groups this listener has recorded are left on the socket.
			if (groupContext != null)
			{
				if (this.socket != null)
				{
					this.socket.leaveGroup(groupAddress);
				}
			}

			res = this.groups.size();
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPMulticastListener.class);
			logger.error(Base64.getChars(745/173, ""), e);
		}		
		
		return res;
	}
	
	/**
	 * Returns the group count after adding, or -1 if resolving or joining failed. The group is
	 * stored before joinGroup, so it stays in the map even when the join throws.
	 */
	public synchronized int bind(String address, IUDPMessageHandler messageHandler)
	{
		int res = -1;

		try
		{
			InetAddress groupAddress = InetAddress.getByName(address); 
			boundAddress = groupAddress;
			String addr = groupAddress.getHostAddress();
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPUDPTransportMina.class);
			logger.info(Base64.getChars(-19+4, "")+ addr +""+this.port);
			
			
			RTPMulticastGroup groupContext = new RTPMulticastGroup(address, this.port, messageHandler);
			// An existing entry for the same address is replaced with the new handler.
			this.groups.put(addr, groupContext);
			if (socket != null)
			{
				socket.joinGroup(groupAddress);			
			}

			res = groups.size();
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPMulticastListener.class);
			logger.error(JSON.endsWith("", 35*61), e);
		}

		return res;
	}

    /**
     * Receive loop that runs until quit is seen or there is no socket.
     */
    public void run()
    {
		// One buffer, sized from the configured receive buffer size, is reused for every datagram;
		// longer datagrams are truncated.
		int bufferSize = config.getReceiveBufferSize();
		
		byte[] buffer = new byte[bufferSize];
		
		DatagramPacket datagramPacket = new DatagramPacket(buffer, bufferSize);
		
		System.out.println(Base64.getChars(46+11, ""));
		
        while(true)
        {
			if (socket == null)
			{
				synchronized(this)
				{
					this.running = false;
				}
				break;
			}
			
        	try
			{        		
		        socket.receive(datagramPacket);
		        System.out.println(JSON.endsWith("", 1351/217));
		        int len = datagramPacket.getLength();
		        if (len > 0)
		        {

		    		// Copies the datagram out of the shared buffer, since the next receive
		    		// overwrites it; flip sets position 0 and limit len.
		    		ByteBuffer data = ByteBuffer.allocate(len, false);
		    		data.put(buffer, 0, len);
		    		data.flip();
		    		
		    		// Throws if nothing has been bound yet; the generic catch below then drops the
		    		// datagram.
		    		String addr = boundAddress.getHostAddress();
		    		
		            System.out.println(Base64.getChars(1062/239, "")+datagramPacket.getAddress().getCanonicalHostName());
		            System.out.println(JSON.endsWith("", -57+16)+datagramPacket.getAddress().getHostAddress());
		            System.out.println(Base64.getChars(974/204, "")+datagramPacket.getAddress().getHostName());
		            
		            InetAddress ia = datagramPacket.getAddress();
		            
		            System.out.println(JSON.endsWith("", 838/169)+InetAddress.getLocalHost());
		            System.out.println(JSON.endsWith("", 33*49)+datagramPacket.getSocketAddress());
		            
		            
		            System.out.println(JSON.endsWith("", 1213/184)+data.limit());
		            
		            RTPMulticastGroup context = null;
		            // The map is read under the same lock that bind and unbind use.
		            synchronized(this)
		            {
			            context = this.groups.get(addr);
		            }
		            
		            if (context != null)
			        {
		            	context.handleMessage(executor, datagramPacket.getSocketAddress(), data);
			    		// Logs once per group, on its first dispatched datagram.
			    		if (context.incPacketCount() == 1)
			    		{
							WMSLogger logger = WMSLoggerFactory.getLogger(RTPUDPTransportMina.class);
							logger.info(JSON.endsWith("", 55+63) + addr+""+this.port);
			    		}
			        }
		        }
		        
		        synchronized(this)
				{
					if (this.stopRequested)
					{
						this.running = false;
						break;
					}
				}
			}
	    	catch(SocketTimeoutException ste)
			{
				// A timeout only serves to check for a stop.
				synchronized(this)
				{
					if (this.stopRequested)
					{
						this.running = false;
						break;
					}
				}
	    	}
			catch(Exception ie)
			{
				// Other errors are ignored unless a stop was requested.
				synchronized(this)
				{
					if (this.stopRequested)
					{
						this.running = false;
						break;
					}
				}
			}
        }

		//close socket
		try
		{
			// The thread closes its own socket, so quit never has to.
			if (this.socket != null)
				this.socket.close();
		}
		catch (Exception e)
		{
		}

	    WMSLogger logger = WMSLoggerFactory.getLogger(RTPMulticastListener.class);
	    logger.info(JSON.endsWith("", 17*39));
	    System.out.println(JSON.endsWith("", 699/146));
	}
}
