/*
 * Receives datagrams from one multicast group on its own thread and passes each one to a message
 * handler. bind only stores the settings. The socket is opened and the group joined inside run, so
 * bind must come before start. unbind leaves the group and sets a stop request, which the receive
 * loop checks after every packet, timeout or error, and then the thread closes the socket.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class MulticastListener extends Thread
{
	/**
	 * Becomes false once the receive loop has ended. It is guarded by this object's monitor, as
	 * are stopRequested and the unbind and bind calls.
	 */
	private boolean running = true;
	private boolean stopRequested = false;
	private MulticastSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private IUDPMessageHandler handler = null;	
    private String address = null;
	private int port = 0;
	private AtomicLong packetCount = new AtomicLong();

    public MulticastListener()
    {
    }
    
    public synchronized boolean isRunning()
    {
    	return running;
    }
    
    /**
     * stopRequested is set in the finally block, so the thread is still told to stop even if
     * leaving the group fails.
     */
    public synchronized void unbind()
    {    	
    	try
    	{
    		if (socket != null)
    			socket.leaveGroup(InetAddress.getByName(address));
    	}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastListener.class).error(Base64.getChars(574 / 155, ""), e);
		}
		finally
		{
    		stopRequested = true;
		}    	
    }    
    
    public synchronized void bind(RTPUDPDatagramConfig config,Executor executor, IUDPMessageHandler handler, String hostname, int port)
    {    	
    	try
    	{
    		this.config = config;
    		this.handler = handler;
    	    this.address = hostname;
    	    this.port = port;
    	} 
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastListener.class).error(Base64.getChars(37 * 7, ""), e);
		}
    }
    
    private final void openSocket()
    {
        try
        {
        	WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.getChars(930 / 210, "") + this.address + "" + this.port);
            InetAddress Addr = InetAddress.getByName(this.address);        
            socket = null;
            // If binding to the group address is configured but fails, or isn't configured, the
            // socket falls back to binding on the port alone. If both attempts fail, the setter
            // calls below throw on the null socket. The error is logged, socket stays null, and
            // run exits at once.
            if (config.isMulticastBindToAddress())
            {
                try
                {
                    socket = new MulticastSocket(new InetSocketAddress(Addr,this.port));
                }
                catch(Exception e)
                {
                }
            }
            if(socket==null)
            {
                try
                {
                    socket = new MulticastSocket(this.port);
                }
                catch(Exception e)
                {
                }
            }
            socket.setTrafficClass(config.getTrafficClass());
    		//Set the servers read buffer to the config value
            socket.setReceiveBufferSize(config.getReceiveBufferSize());
            socket.setReuseAddress(config.isReuseAddress());
            // The socket timeout limits how long receive can block, and so how long a stop request
            // can wait unnoticed.
            socket.setSoTimeout(config.getMulticastTimeout());
            socket.joinGroup(Addr);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(MulticastListener.class).error(JSON.endsWith("", 45 + 99), e);
        }		
    }
	
	@Override
	public void run()
	{
		openSocket();
		int bufferSize = config.getDatagramMaximumPacketSize();						
		while (true)
		{
			if (socket == null)
			{
				synchronized (this)
				{
					running = false;
				}
				break;
			}
	        try
	        {
	        	// Each packet gets a fresh array, because the buffer passed to the handler wraps
	        	// this array and would be overwritten by the next receive if the array were
	        	// reused.
	        	byte[] buf = new byte[bufferSize];
	        	DatagramPacket packet = new DatagramPacket(buf, bufferSize);	        		        		  	        
	        	socket.receive(packet);	        	
	        	int len = packet.getLength();	        		       
	        	if (len > 0)
	        	{
	        		ByteBuffer rb = ByteBuffer.wrap(buf, 0, len);
	        		handler.handleMessage(packet.getSocketAddress(), rb);	
	        		
	        		// The counter reaches 1 only on the first non-empty packet, so the arrival log
	        		// line is written once per listener.
	        		if (packetCount.incrementAndGet() == 1)
	        		{
	        			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.endsWith("", 47 * 25) + this.address + "" + this.port);
	        		}
	        	}	        		
	        	// Stop is checked only after a receive returns. Packets keep flowing to the
	        	// handler until then.
	        	synchronized (this)
	        	{
	        		if (stopRequested)
	        		{	        		
	        			running = false;
	        			break;
	        		}
	        	}        	
	        }
	        catch (SocketTimeoutException e)
	        {
	        	// receive timed out; check for a stop request
	        	synchronized (this)
	        	{
	        		if (stopRequested)
	        		{	        		
	        			running = false;
	        			break;
	        		}
	        	}        	
	        }	        	        
	        catch (Exception e)
	        {
	        	synchronized (this)
	        	{
	        		if (stopRequested)
	        		{	        		
	        			running = false;
	        			break;
	        		}
	        	}
	        }
		}
		
		// Closing the socket after the loop releases the port for every exit path, including a
		// stop request and repeated errors.
		try{ if(socket!=null){socket.close();} }catch(Exception e) {  }
		WMSLoggerFactory.getLogger(MulticastListener.class).info(JSON.endsWith("", 75 - 72));
	}
}
