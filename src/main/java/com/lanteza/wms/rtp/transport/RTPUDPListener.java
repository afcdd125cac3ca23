/*
 * Runs one thread that owns a DatagramSocket, receives datagrams and passes each to a UDPRunner
 * together with the message handler. Other threads call write to queue outgoing datagrams, and the
 * listener thread sends them after each receive or receive timeout. So the socket timeout limits
 * how long queued sends wait, and how long a quit request waits to be noticed. run opens the
 * socket and the transport session, loops until quit or until the socket is gone, then closes
 * both. running, quitRequested and the socket's closing are guarded by this object's monitor;
 * sendQueue has its own monitor.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPUDPListener extends Thread
{
	/**
	 * Holds the caller's array by reference; it is read only when the listener thread sends it.
	 */
	class SendMessage
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int len = 0;
		public SocketAddress destination = null;
	}

	private boolean running = true;
	private boolean quitRequested = false;
	private DatagramSocket socket = null;
	private RTPUDPDatagramConfig datagramConfig = null;
	private InetSocketAddress requestedAddress = null;
	/**
	 * Differs from requestedAddress once the wildcard fallback in openSocket has been used.
	 */
	private InetSocketAddress boundAddress = null;
	
	private AtomicLong receivedPacketCounter = new AtomicLong();
	
	private UDPRunner runner = null;
	private IUDPMessageHandler messageHandler = null;
	
	private List<SendMessage> sendQueue = new ArrayList<SendMessage>();
	/**
	 * Written only by the listener thread after each non-empty datagram, and used as the default
	 * destination for replies.
	 */
	private SocketAddress lastSource = null;
	
	public RTPUDPListener(RTPUDPDatagramConfig datagramConfig, InetSocketAddress address, IUDPMessageHandler messageHandler, UDPRunner runner)
	{
		this.datagramConfig = datagramConfig;
		this.requestedAddress = address;
		this.boundAddress = address;
		this.messageHandler = messageHandler;
		this.runner = runner;
	}
	
	private final void openSocket()
	{
		try
		{
			String eMsg = Base64.getChars(56 + 48, "");
			
			try
			{
				socket = new DatagramSocket(boundAddress);
			}
			catch(Exception e)
			{
				eMsg = e.toString();
			}
			
			// retry on the wildcard address if the specific address could not be bound
			if(socket == null && boundAddress.getAddress() != null)
			{
				boundAddress = new InetSocketAddress(boundAddress.getPort());
	
				try
				{
					socket = new DatagramSocket(boundAddress);
				}
				catch(Exception e)
				{
					eMsg = e.toString();
				}
			}
			
			if(socket != null)
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.getChars(3 * 39, "")+ boundAddress.toString());
			else
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(JSON.endsWith("", 775 / 151)+requestedAddress.toString()+""+boundAddress.toString()+Base64.getChars(1 + 47, "")+eMsg);
			
			if (socket != null)
			{
				socket.setTrafficClass(datagramConfig.getTrafficClass());
				socket.setReceiveBufferSize(datagramConfig.getReceiveBufferSize());
				socket.setSendBufferSize(datagramConfig.getSendBufferSize());
				socket.setReuseAddress(datagramConfig.isReuseAddress());
				// Bounds each blocking receive; with a value of 0, receive waits until a datagram
				// arrives, so queued sends and quit wait for incoming traffic.
				socket.setSoTimeout(datagramConfig.getMulticastTimeout());
			}
		}
		catch (Exception e)
		{
			// If applying options fails, the opened socket is kept and run still uses it.
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(JSON.endsWith("", 655 / 114), e);
		}
	}
	
	public long getReceivedPacketCount()
	{
		return receivedPacketCounter.get();
	}

	public synchronized void quit()
	{ 
		quitRequested = true; 
	}

	public synchronized boolean isRunning()
	{ 
		return running; 
	}

	/**
	 * Closing the socket makes a blocked receive throw, and setting it to null lets the run loop's
	 * top check end the thread.
	 */
	public synchronized int unbind()
	{
		int ret = -1;
		try
		{
			if (socket != null)
				socket.close();
			socket = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(JSON.endsWith("", 991 / 158), e);
		}
		return ret;
	}
	
	/**
	 * Callable from any thread; the datagram is sent at the listener thread's next flush, not
	 * here.
	 */
	public void write(byte[] buffer, int offset, int len, SocketAddress destination)
	{
		SendMessage message = new SendMessage();
		message.buffer = buffer;
		message.offset = offset;
		message.len = len;
		message.destination = destination;
		
		synchronized(sendQueue)
		{
			sendQueue.add(message);
		}
	}
	
	private final void flushSendQueue()
	{		
		List<SendMessage> send = null;
		
		synchronized(sendQueue)
		{
			// Moves the queue into a local list so the lock is held only for the copy, and writers
			// are not blocked by socket sends.
			if (sendQueue.size() > 0)
			{
				send = new ArrayList<SendMessage>();

				send.addAll(sendQueue);		
				sendQueue.clear();
			}
		}
		
		if (send == null)
			return;
		
		for(SendMessage message : send)
		{
			// without an explicit destination, reply to the last sender
			if (message.destination == null)
				message.destination = lastSource;
			
			// A message with no destination, sent before any datagram has been received, is
			// dropped.
			if (message.destination == null)
			{
				continue;
			}
			
			// A failed send is ignored and the remaining messages are still sent.
			try
			{
				DatagramPacket packet = new DatagramPacket(message.buffer, message.offset, message.len, message.destination);
				socket.send(packet);
			}
			catch(Exception e) 
			{
			}
		}
	}

	public void run()
	{
		openSocket();
		
		// DatagramSocket.receive discards bytes past this size, so longer datagrams arrive
		// truncated to maxSize.
		int maxSize = datagramConfig.getDatagramMaximumPacketSize();
		byte[] buffer = null;
		
		RTPUDPTransportSession session = new RTPUDPTransportSession();
		session.init(this);
		
		// Opened even when openSocket failed; the loop then stops at once, and the handler sees an
		// open followed by a close.
		messageHandler.sessionOpened(session);

		while(true)
		{
			if (socket == null)
			{
				synchronized(this)
				{
					running = false;
				}
				break;
			}
			
			try
			{
				// A fresh array per datagram means the ByteBuffer passed to the runner is never
				// overwritten by a later receive.
				buffer = new byte[maxSize];
				DatagramPacket packet = new DatagramPacket(buffer, maxSize);
			
				socket.receive(packet);
				
				int len = packet.getLength();

				// Empty datagrams are not dispatched or counted, and they do not change
				// lastSource.
				if (len > 0)
				{
					ByteBuffer bb = ByteBuffer.wrap(buffer, 0, len);

					lastSource = packet.getSocketAddress();
					
					runner.handleMessage(lastSource, messageHandler, bb);

					if (receivedPacketCounter.incrementAndGet() == 1L)
					{
						WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.getChars(11 + 89, "") + boundAddress.toString());
					}
				}
				
				// Flushing and the quit check happen once per loop pass, after the datagram has
				// been dispatched.
				flushSendQueue();

				synchronized(this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch (SocketTimeoutException e) 
			{
				flushSendQueue();

				synchronized(this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch(Exception e)
			{
				// Other errors, such as a receive on a socket closed by unbind, only end the loop
				// if quit was requested; otherwise the next pass checks for a null socket.
				synchronized(this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
			}
		}

		// Cleanup errors are swallowed so the final log line is always written.
		try
		{
			if (session != null)
				messageHandler.sessionClosed(session);
			
			synchronized(this)
			{
				if (socket != null)
					socket.close();
				socket = null;
			}
		}
		catch (Exception e) { }

		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(Base64.getChars(1223 / 224, "")+ ((requestedAddress == null) ? "" : requestedAddress.toString()));
	}
}
