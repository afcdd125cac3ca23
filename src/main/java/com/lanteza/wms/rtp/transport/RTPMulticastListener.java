/*
 * A thread that owns one MulticastSocket for a single group address and port. It either receives
 * datagrams for a message handler or, in mode 2, only sends queued datagrams to the group. bind
 * only stores settings, and run opens and joins the socket on the listener's own thread, so bind
 * and the TTL and interface setters must all run before start. run opens a session, loops until
 * unbind sets stopRequested, then closes the session and the socket. write may be called from any
 * thread: it appends to sendQueue under that list's lock, and the loop drains the queue through
 * flushSendQueue.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener extends Thread
{
	/**
	 * One pending outgoing datagram; it keeps a reference to the caller's array, not a copy.
	 */
	class SendMessage
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int len = 0;
		public SocketAddress destination = null;
	}
	
	/**
	 * Cleared by run when its loop ends or when no socket could be opened; read and written under
	 * this object's lock.
	 */
	private boolean running = true;
	/**
	 * Set by unbind. The loops check it only after a receive returns, times out or fails, or after
	 * the send-only wait, so stopping can lag by up to the socket timeout or one second.
	 */
	private boolean stopRequested = false;
    private MulticastSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private IUDPMessageHandler messageHandler = null;
	private String multicastAddress = null;
	private int port = 0;
	/**
	 * Atomic, so the transport can read the counts from other threads while run updates them.
	 */
	private AtomicLong receivedPackets = new AtomicLong();
	private AtomicLong sentPackets = new AtomicLong();
	/**
	 * Default hop limit, applied in joinMulticastGroup; a change made after the socket is opened
	 * does not reach it.
	 */
	private int timeToLive = 63;
	/**
	 * Guarded by its own monitor, which write also notifies to wake the send-only loop.
	 */
	private List<SendMessage> sendQueue = new ArrayList<SendMessage>();
	/**
	 * Hands received datagrams to the handler using the executor given in bind.
	 */
	private UDPRunner runner = new UDPRunner();
	// 1: receive mode, 2: send-only mode
	private int mode = 1;
	/**
	 * Resolved from multicastAddress when joining; flushSendQueue sends every queued datagram to
	 * this address and port.
	 */
	private InetAddress groupAddress = null; 
	/**
	 * Optional outgoing interface; it only takes effect if set before the thread opens the socket.
	 */
	private InetAddress interfaceAddress = null;
	private String loggingContextStr = "";
	
	public RTPMulticastListener()
	{
	}
	
	public synchronized boolean isRunning()
	{
		return this.running;
	}
	
	public long getReceivedPacketCount() {
		return receivedPackets.get();
	}

	public long getSentPacketCount() {
		return sentPackets.get();
	}

	/**
	 * Leaves the group and logs the sent and received counts, but does not close the socket. The
	 * finally block sets stopRequested even if leaving fails, and run then closes the session and
	 * the socket on its next wake-up.
	 */
	public synchronized void unbind()
	{
		try
		{
			if (this.socket != null)
				this.socket.leaveGroup(InetAddress.getByName(this.multicastAddress));
			
			long receivedCount = this.receivedPackets.get();
			long sentCount = this.sentPackets.get();			
			
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPUDPTransportMina.class);
			logger.info(Base64.getChars(120-29, "")+loggingContextStr+JSON.endsWith("", 99+66)+this.multicastAddress+"" + this.port+JSON.endsWith("", 23*13)+sentCount + JSON.endsWith("", 123-85) + receivedCount);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPMulticastListener.class);
			logger.error(Base64.getChars(226/64, ""), e);
		}
		finally
		{
			this.stopRequested = true;
		}
	}
	
	public int getTimeToLive()
	{
		return timeToLive;
	}
	
	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}
	
	/**
	 * Only stores its arguments and hands the executor to the runner; the socket is opened later
	 * by run, which reads these fields.
	 */
	public synchronized void bind(RTPUDPDatagramConfig config, Executor bossExecutor, IUDPMessageHandler messageHandler, String multicastAddress, int port, int mode)
	{
		try
		{
			this.config = config;
			this.messageHandler = messageHandler;	
			this.multicastAddress = multicastAddress;
			this.port = port;
			this.mode = mode;
			runner.setExecutor(bossExecutor);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPMulticastListener.class);
			logger.error(JSON.endsWith("", 29 * 17), e);
		}
	}
	
	/**
	 * Opens the socket for the current mode and joins the group; it is called only from run, on
	 * the listener thread.
	 */
	private final void joinMulticastGroup()
	{
		try
		{
			
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPUDPTransportMina.class);
			logger.info(JSON.endsWith("", 1329/221)+this.loggingContextStr+Base64.getChars(1250/209, "") + this.multicastAddress+"" + this.port);

			this.groupAddress = InetAddress.getByName(this.multicastAddress); 
			
			// Starts from null so the fallbacks below can tell whether a constructor succeeded.
			this.socket = null;

			// Send-only mode binds an ephemeral port, since run never calls receive in this mode.
			if (this.mode == 2)
			{
				if (this.socket == null)
				{
					try {this.socket = new MulticastSocket();}catch(Exception e) {}
				}
			}
			else
			{
				// When configured, receive mode first tries binding to the group address and port;
				// a failure is swallowed so the wildcard bind below is tried instead.
				if (this.config.isMulticastBindToAddress() && this.socket == null)
				{
					try {this.socket = new MulticastSocket(new InetSocketAddress(this.groupAddress, this.port));}catch(Exception e) {}
				}
				
				if (this.socket == null)
				{
					// Falls back to the wildcard address on the port. If this also fails, the
					// socket stays null, the first setter below throws, the outer catch logs it,
					// and run takes its no-socket branch.
					try {this.socket = new MulticastSocket(this.port);}catch(Exception e) {}
				}
			}
			
			this.socket.setTrafficClass(this.config.getTrafficClass());
			this.socket.setReceiveBufferSize(this.config.getReceiveBufferSize());
			this.socket.setReuseAddress(this.config.isReuseAddress());
			// The receive timeout lets the receive loop wake periodically to flush sends and check
			// stopRequested.
			this.socket.setSoTimeout(this.config.getMulticastTimeout());
			
			this.socket.setTimeToLive(this.timeToLive);
			
			// Sets the interface used for outgoing multicast.
			if (this.interfaceAddress != null)
			{
				logger.info(Base64.getChars(41+111, "")+this.interfaceAddress.toString());
				this.socket.setInterface(this.interfaceAddress);
			}

	        String multicastInterfaceAddress = this.config.getMulticastInterfaceAddress();

			// With a configured interface address, the group is joined on the network interface
			// that owns that address; otherwise the system default interface is used.
			if (multicastInterfaceAddress != null)
			{
				NetworkInterface networkInterface = NetworkInterface.getByInetAddress(InetAddress.getByName(multicastInterfaceAddress));
				
				InetSocketAddress groupSocketAddress = new InetSocketAddress(this.groupAddress, this.port);
				logger.debug(Base64.getChars(996/182, "")+groupSocketAddress.toString()+""+networkInterface.toString());

				socket.joinGroup(groupSocketAddress, networkInterface);
			}
			else
			{			
				logger.debug(JSON.endsWith("", 13 + 25)+this.groupAddress.toString());
				socket.joinGroup(this.groupAddress);
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPMulticastListener.class);
			logger.error(JSON.endsWith("", 536/154), e);
		}
	}
	
	/**
	 * Queues a datagram for the listener thread without copying the array, so the caller must not
	 * change buffer until it has been sent.
	 */
	public void write(byte[] buffer, int offset, int len, SocketAddress destination)
	{
		SendMessage sendMessage = new SendMessage();
		sendMessage.buffer = buffer;
		sendMessage.offset = offset;
		sendMessage.len = len;
		sendMessage.destination = destination;

		synchronized(this.sendQueue)
		{
			this.sendQueue.add(sendMessage);
			// Wakes the send-only loop if it is waiting on an empty queue.
			this.sendQueue.notify();
		}
	}
	
	/**
	 * Moves all queued messages out under the lock and sends them afterwards, so callers of write
	 * never wait on network I/O.
	 */
	private final void flushSendQueue()
	{
		List<SendMessage> sendQueueCopy = null;
		synchronized(this.sendQueue)
		{
			if (this.sendQueue.size() > 0)
			{
				sendQueueCopy = new ArrayList<SendMessage>();
				sendQueueCopy.addAll(sendQueue);
				sendQueue.clear();
			}
		}
		
		if (sendQueueCopy == null)
			return;
		
		Iterator<SendMessage> it = sendQueueCopy.iterator();
		while(it.hasNext())
		{
			SendMessage sendMessage = it.next();
			try 
			{
				// Counted before sending, so a failed send is still counted; each failure is
				// ignored and the next message is tried.
				this.sentPackets.incrementAndGet();

				DatagramPacket datagramPacket = new DatagramPacket(sendMessage.buffer, sendMessage.offset, sendMessage.len, this.groupAddress, port);
				socket.send(datagramPacket);
			}
			catch(Exception e) {}
		}
	}

    /**
     * Runs on the listener thread: it joins the group, opens a session, runs the send-only or
     * receive loop until a stop is seen, then closes the session and the socket.
     */
    public void run()
    {
		this.joinMulticastGroup();
		
		RTPMulticastTransportSession session = new RTPMulticastTransportSession();
		session.init(this);	
				
		// Called even when no socket could be opened, so the handler always gets a matching
		// sessionClosed at the end.
		this.messageHandler.sessionOpened(session);

		if (this.socket != null)
		{
			if (this.mode == 2)
			{
				while(true)
				{
					try
					{
						synchronized(this.sendQueue)
						{
							// Waits at most one second, so stopRequested is checked about once a
							// second even when nothing is written.
							if (this.sendQueue.size() <= 0)
							{
								sendQueue.wait(1000);
							}
						}
					}
					catch(Exception e)
					{
						// An interrupted or failed wait ends the loop only once a stop was
						// requested; otherwise the queue is flushed as usual.
						synchronized(this)
						{
							if (this.stopRequested)
							{
								running = false;
								break;
							}
						}
						
					}
					
					flushSendQueue();
					
					synchronized(this)
					{
						if (this.stopRequested)
						{
							running = false;
							break;
						}
					}
				}				
			}
			else
			{
				// Datagrams longer than this are truncated by receive.
				int bufferSize = config.getDatagramMaximumPacketSize();
		        
				while(true)
		        {
					try
					{
						// A new array for each datagram, because ByteBuffer.wrap shares it with
						// the data handed to the runner.
						byte[] buffer = new byte[bufferSize];
						
						DatagramPacket datagramPacket = new DatagramPacket(buffer, bufferSize);
						
				        socket.receive(datagramPacket);
				        
				        int len = datagramPacket.getLength();
				        // Empty datagrams are neither dispatched nor counted.
				        if (len > 0)
				        {	        	
				    		ByteBuffer data = ByteBuffer.wrap(buffer, 0, len);	
				    		runner.handleMessage(datagramPacket.getSocketAddress(), this.messageHandler, data);
				    		// Logs only on the first counted datagram, when the counter goes from
				    		// 0 to 1.
				    		if (receivedPackets.incrementAndGet() == 1)
				    		{
								WMSLogger logger = WMSLoggerFactory.getLogger(RTPUDPTransportMina.class);
								logger.info(Base64.getChars(488/111, "") + this.multicastAddress+""+this.port);
				    		}
				        }
				        
						// Queued writes are sent in receive mode too, after each datagram or
						// timeout.
						flushSendQueue();
						
						synchronized(this)
						{
							if (this.stopRequested)
							{
								running = false;
								break;
							}
						}
					}
		        	catch(SocketTimeoutException ste)
					{
						// A timeout is the idle wake-up: it still flushes sends and checks for a
						// stop.
						flushSendQueue();
						synchronized(this)
						{
							if (this.stopRequested)
							{
								running = false;
								break;
							}
						}
		        	}
					catch(Exception ie)
					{
						// Other receive errors are ignored unless a stop was requested, so the
						// loop keeps running.
						synchronized(this)
						{
							if (this.stopRequested)
							{
								running = false;
								break;
							}
						}
					}
		        }
			}
		}
		else
		{
			// Without a socket there is no loop, and running goes false at once.
			synchronized(this)
			{
				this.running = false;
			}
		}

		//close session/channel
		try
		{
			// Errors while closing are ignored, so the final log line still runs.
			if (session != null)
	    		this.messageHandler.sessionClosed(session);
			
			session = null;
			
			if (this.socket != null)
				this.socket.close();
		}
		catch (Exception e)
		{
		}

	    WMSLogger logger = WMSLoggerFactory.getLogger(RTPMulticastListener.class);
	    logger.info(Base64.getChars(-62-28, ""));
	}
    
    public InetAddress getInterfaceAddress()
    {
    	return interfaceAddress;
    }

    public void setInterfaceAddress(InetAddress interfaceAddress)
    {
        this.interfaceAddress = interfaceAddress;
    }
    
    public String getLoggingContextStr() {
		return loggingContextStr;
	}

	/**
	 * Included in this listener's log lines; set it before start so the join message carries it.
	 */
	public void setLoggingContextStr(String contextLoggingStr) {
		this.loggingContextStr = contextLoggingStr;
	}
}
