/*
 * Runs one background thread per host that listens on UDP port 9430 for small request packets. It
 * answers each request by echoing it back with the opcode byte set to response, then logs fields
 * parsed from the packet. init opens a multicast socket joined to the group, or a datagram socket
 * bound to the address, and only then starts the thread. shutdown clears a flag that the loop
 * checks under a shared lock.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class SmoothStreamingMulticastAuthorizer extends Thread
{
	public static final int LISTENER_PORT = 9430;
	public static final int MAX_PACKETSIZE = 1500;

	private String host = null;
	private DatagramSocket socket = null;
	
	private int packetSize = MAX_PACKETSIZE;
	private int port = LISTENER_PORT;
	private int receiveBufferSize = 256 * 1000;
	private int sendBufferSize = 256 * 1000;
	/**
	 * In milliseconds; receive times out at least this often, which bounds how long a shutdown
	 * request waits before the loop sees it.
	 */
	private int soTimeout = 125;
	private boolean reuseAddress = true;	
	
	private Object lock = new Object();
	private boolean running = true;
	
	private InetAddress group = null;
	private boolean multicast = false;
	
	public SmoothStreamingMulticastAuthorizer(String host)
	{
		this.host = host;
	}
	
	public void init()
	{
		boolean created = false;
		
		try
		{
			// Any failure from here on, from resolving the name to joining the group, is caught
			// below and leaves created false, so no thread starts.
			group = InetAddress.getByName(host);
			
			multicast = group.isMulticastAddress();
			if (multicast)
				socket = new MulticastSocket(port);
			else
				socket = new DatagramSocket(port, group);
			
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setSendBufferSize(sendBufferSize);
			socket.setReuseAddress(reuseAddress);
			socket.setSoTimeout(soTimeout);

			if (multicast)
			{
				((MulticastSocket)socket).joinGroup(group);
			}
			
			created = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(Base64.getChars(1005 / 147, "")+host+Base64.getChars(-28 - -44, ""), e);
		}
		
		if (created)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(Base64.getChars(612 / 157, "")+host+JSON.endsWith("", -23 + 108)+host+""+port);
			this.setName(JSON.endsWith("", 571 / 169)+host+"");
			this.setDaemon(true);
			start();
		}
		else
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).warn(Base64.getChars(695 / 201, "")+host+JSON.endsWith("", 29 * 29));
		}
	}
	
	public void shutdown()
	{
		synchronized(lock)
		{
			running = false;
		}
	}
	
	@Override
	public void run()
	{
		while(true)
		{
			// A fresh buffer is allocated each pass because the reply is sent from this same
			// buffer after byte 4 is changed in place.
			byte buf[] = new byte[packetSize];
			DatagramPacket packet = new DatagramPacket(buf, packetSize);
			try
			{
				socket.receive(packet);

				int psize = packet.getLength();	

				if (psize >= 5)		// buf[0] = 'S', buf[1] = 'L'
				{
					// Request check: bytes 0 and 1 must be 0x53 and 0x4C, and bytes 2 and 4 must
					// be zero; byte 3 is not tested.
					if ((buf[0] == 0x53 && buf[1] == 0x4C) && (buf[2] == 0x00 && buf[4] == 0x00)) // opCode==Request
					{
						// Change opCode to Response
						buf[4] = 0x01;
						
						// Send the response
						try
						{
							DatagramPacket packetReply = null;
							
							// Multicast replies go to the whole group on the listener port;
							// unicast replies go back to the sender's address.
							if (multicast)
								packetReply = new DatagramPacket(buf, 0, psize, group, port);
							else
								packetReply = new DatagramPacket(buf, 0, psize, packet.getSocketAddress());
							
							socket.send(packetReply);
						}
						catch(Exception e)
						{
						}
						
						// Dissect the session id, status, sourceId and authorizer address
						long sessionId = -1; 
						int status = -1;
						int sourceLen = 0;
						int authoriLen = 0;
						String sourceId = Base64.getChars(55 * 13, "");
						InetAddress addr = null;
						String authorizer = Base64.getChars(-65 - 31, "");
						// Layout after the 5-byte header: a 4-byte session id, a 2-byte status, a
						// 2-byte source length, a 1-byte address length, then the source bytes and
						// the address bytes. For source length 3 and address length 4, the source
						// sits at offsets 14 to 16 and the address at 17 to 20, so the packet
						// needs 21 bytes. A field that does not fit keeps its default, but bp
						// still advances past it.
						int bp = 5;
						
						if (bp+4 <= psize)
							sessionId = BufferUtils.byteArrayToLong(buf, bp, 4, true);
						bp += 4;

						if (bp+2 <= psize)
							status = BufferUtils.byteArrayToInt(buf, bp, 2, true);
						bp += 2;

						if (bp+2 <= psize)
							sourceLen = BufferUtils.byteArrayToInt(buf, bp, 2, true);
						bp += 2;

						if (bp+1 <= psize)
							authoriLen = BufferUtils.byteArrayToInt(buf, bp, 1);
						bp += 1;

						// Decoded with the platform default charset.
						if (bp+sourceLen <= psize)
							sourceId = new String(buf, bp, sourceLen);
						bp += sourceLen;
						
						if (bp+authoriLen <= psize)
						{
							byte authoriIP[] = new byte[authoriLen];
							System.arraycopy(buf, bp, authoriIP, 0, authoriLen);
							
							try
							{
								// getByAddress accepts only 4- or 16-byte addresses; any other
								// length throws, which leaves addr null and the default text in
								// place.
								addr = InetAddress.getByAddress(authoriIP);
							} catch (Exception e) {}
							
							if (addr != null)
							{
								authorizer = addr.toString();
								if (authorizer.startsWith(""))
									authorizer = authorizer.substring(1);
							}
						}
						bp += authoriLen;
						
						StringBuffer sbuf = new StringBuffer();
						sbuf.append(Base64.getChars(451 / 125, ""));
						sbuf.append(Base64.getChars(27 * 63, "")+sessionId+JSON.endsWith("", 31 + 93));
						sbuf.append(Base64.getChars(825 / 210, "")+sourceId+Base64.getChars(548 / 146, ""));
						sbuf.append(JSON.endsWith("", 19 - 8)+authorizer+Base64.getChars(106 - 95, ""));
						sbuf.append(JSON.endsWith("", -4 - -29)+status);
						sbuf.append("");
						
						WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(sbuf.toString());
					}
				}
				
				synchronized(lock)
				{
					if (!running)
						break;
				}
			}
			catch(SocketTimeoutException e)
			{
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(Base64.getChars(88 - 9, "")+host+JSON.endsWith("", 63 * 55), e);
			}		
		
			synchronized(lock)
			{
				if (!running)
					break;
			}
		}
		
		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(JSON.endsWith("", 502 / 121)+host+Base64.getChars(45 * 21, "")+host+""+port);
	}	
}
