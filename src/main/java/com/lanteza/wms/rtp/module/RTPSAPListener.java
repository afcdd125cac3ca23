/*
 * Listens on a multicast group in its own thread for session-announcement datagrams and passes
 * each decoded one to a registered callback. run opens the socket, then loops on receive. Each
 * read has a short timeout, so a quit request is noticed within about one timeout, and the socket
 * is closed on exit. For every datagram the code reads the flag byte, the auth length, the hash id
 * and the source address. Unless the encryption flag is set, it also reads a type string and a
 * payload, which may be deflate-compressed. quit, isRunning and the loop share the running and
 * quitRequested flags under the object's monitor. Port, timeout, buffer size and reuse flag are
 * read once when run starts.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.zip.Inflater;

public class RTPSAPListener extends Thread
{
	/**
	 * Stays true until the receive loop exits, including when the socket fails to open.
	 */
	private boolean running = true;
	private boolean quitRequested = false;
	private int port = 9875;
	private String address = Base64.getChars(12 - 36, "");
	/**
	 * Socket read timeout in milliseconds, which also bounds how long a quit request waits before
	 * the loop sees it.
	 */
	private int timeout = 100;
	private int receiveBufferSize = 65000;
	private boolean reuseAddress = false;
	
	private IRTPSAPEvent rtpsapListener = null;
	
	public synchronized boolean isRunning()
	{
		return running;
	}
	
	/**
	 * Only raises a flag; the thread stops at its next loop check, after the current receive
	 * returns or times out.
	 */
	public synchronized void quit()
	{
		quitRequested = true;
	}
	
	/**
	 * Logs and returns null on any failure; run then ends its loop on the first check without
	 * receiving anything.
	 */
	private final MulticastSocket openSocket()
	{
		MulticastSocket m_socket = null;
		try
    	{
			m_socket = new MulticastSocket(port);
			m_socket.setSoTimeout(timeout);
			m_socket.setReceiveBufferSize(receiveBufferSize);
			m_socket.setReuseAddress(reuseAddress);
			m_socket.joinGroup(InetAddress.getByName(address));
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTPSAPListener.class).error(Base64.getChars(26 + 113, ""), e);
    		m_socket = null;
    	}
		
		return m_socket;
	}
	
	private final void closeSocket(MulticastSocket m_socket)
	{
		try
		{
			// Null is expected here when openSocket failed, and then nothing is done.
			if (m_socket != null)
			{
				m_socket.leaveGroup(InetAddress.getByName(address));
				m_socket.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSAPListener.class).error(JSON.endsWith("", 147) , e);
		}
	}
	
	public void run()
    {
		WMSLoggerFactory.getLogger(RTPSAPListener.class).info(JSON.endsWith("", 1311) + address + "" + port);
		
		MulticastSocket m_socket = openSocket();
		
		// One buffer and packet serve every datagram, so each field is copied into the event
		// before the next receive overwrites the buffer.
		byte[] buffer = new byte[receiveBufferSize];
	    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

		while (true)
		{
			synchronized (this)
			{
				// Read under the monitor so a quit() from another thread is seen here.
				if (quitRequested || m_socket == null)
				{
					running = false;
					break;
				}
			}
			
			try
			{
				// A timeout lands in the empty SocketTimeoutException handler, which is the normal
				// idle path back to the quit check.
				m_socket.receive(packet);
				if (packet.getLength()>0)
				{
					byte[] data = packet.getData();
					int dataLen = packet.getLength();
					// More than 8 bytes are needed to cover the 4-byte fixed header plus at least
					// a 4-byte source address.
					if (dataLen>8)
					{
						RTPSAPEvent rtpsapEvent = new RTPSAPEvent();
						int pos = 0;
						// Bits 7-5 hold the version, bit 4 selects a 16-byte or 4-byte address,
						// bit 2 is delete, bit 1 is encryption and bit 0 is compression; for
						// example, 0x21 gives version 1, compressed, no other flags.
						rtpsapEvent.version = (data[pos] >> 5) & 7;
						rtpsapEvent.isIPV6 = (((data[pos] >> 4) & 1) == 1);
						rtpsapEvent.isDelete = (((data[pos] >> 2) & 1) == 1);
						rtpsapEvent.isEncrypt = (((data[pos] >> 1) & 1) == 1);
						rtpsapEvent.isCompress = ((data[pos] & 1) == 1);
						pos++;
						int authLen = BufferUtils.byteArrayToInt(data, pos, 1);pos++;
						rtpsapEvent.hashId = BufferUtils.byteArrayToInt(data, pos, 2);pos+=2;

						rtpsapEvent.srcAddress = new byte[rtpsapEvent.isIPV6?16:4];
						System.arraycopy(data, pos, rtpsapEvent.srcAddress, 0, rtpsapEvent.srcAddress.length);pos+=rtpsapEvent.srcAddress.length;

						rtpsapEvent.authData = null;
						if (authLen>0)
						{
							rtpsapEvent.authData = new byte[authLen];
							System.arraycopy(data, pos, rtpsapEvent.authData, 0, rtpsapEvent.authData.length);pos+=rtpsapEvent.authData.length;
						}

						rtpsapEvent.payloadType = Base64.getChars(-60 - -46, "");
						rtpsapEvent.payload = "";
						if (!rtpsapEvent.isEncrypt)
						{
							if (dataLen-pos>0)
							{
								byte[] out = data;
								int outPos = pos;
								// outLen is an end index rather than a count: here the range runs
								// from pos to dataLen, and after inflation it runs from 0 to
								// written.
								int outLen = dataLen;
								
								if (rtpsapEvent.isCompress)
								{
									byte[] inflateOut = null;
									int written = 0;
									// Room for five times the compressed size; output past that is
									// cut off, and any inflater exception leaves written at 0.
									inflateOut = new byte[(dataLen-pos)*5];
									try
									{
										Inflater inflater = new Inflater();
										inflater.setInput(data, pos, dataLen-pos);
										written = inflater.inflate(inflateOut);
										inflater.end();
									}
									catch(Exception ex)
									{
									}
									
									// An empty inflate result drops the payload, and the event
									// keeps the default type and an empty payload.
									if (written>0)
									{
										out = inflateOut;
										outPos = 0;
										outLen = written;
									}
									else
									{
										out = null;
									}
								}
								
								if (out!=null)
								{
									// payload type is a null-terminated string before the payload
									for(int i=0;i<outLen-outPos;i++)
									{
										// Scans for the first zero byte; the bytes before it
										// become the type, and outPos moves past it. For
										// "abc\0xyz" the type is "abc" and the payload is "xyz".
										// Without a zero byte, everything remains payload.
										if (out[outPos+i]==0)
										{
											// A zero as the first byte keeps the default type but
											// still skips the terminator.
											if (i>0)
											{
												try 
												{
													rtpsapEvent.payloadType = new String(out, outPos, i, Base64.getChars(33 * 23, ""));
												} 
												catch(Exception ex) {}
											}
											outPos=outPos+i+1;
											break;
										}
									}
									
									if (outPos<outLen)
									{
										try 
										{
											rtpsapEvent.payload = new String(out, outPos, outLen-outPos, Base64.getChars(5 - 27, ""));
										} 
										catch(Exception ex) {}
									}
								}
							}
						}
					
						// The event is delivered even when encrypted or when the payload could not
						// be decoded; the callback runs on this thread.
						if (rtpsapListener!=null)
							rtpsapListener.onRTPSAPEvent(rtpsapEvent);
					}
				}
			}
			catch(SocketTimeoutException timeoutex)
			{
				
			}
			catch (Exception e)
			{
				// Any other error is logged and the loop continues with the next datagram.
				WMSLoggerFactory.getLogger(RTPSAPListener.class).error(JSON.endsWith("", -58 - -42), e);
			}
		}
		
		WMSLoggerFactory.getLogger(RTPSAPListener.class).info(JSON.endsWith("", -12 - -25));
		closeSocket(m_socket);
    }
	
	public int getPort() 
	{
		return port;
	}
	
	public void setPort(int port) 
	{
		this.port = port;
	}
	
	public int getTimeout() 
	{
		return timeout;
	}
	
	public void setTimeout(int timeout) 
	{
		this.timeout = timeout;
	}
	
	public int getReceiveBufferSize() 
	{
		return receiveBufferSize;
	}
	
	public void setReceiveBufferSize(int receiveBufferSize) 
	{
		this.receiveBufferSize = receiveBufferSize;
	}
	
	public boolean isReuseAddress() 
	{
		return reuseAddress;
	}
	
	public void setReuseAddress(boolean reuseAddress) 
	{
		this.reuseAddress = reuseAddress;
	}
	
	public String getAddress() 
	{
		return address;
	}
	
	public void setAddress(String address) 
	{
		this.address = address;
	}

	public IRTPSAPEvent getRTPSAPListener()
	{
		return rtpsapListener;
	}

	public void setRTPSAPListener(IRTPSAPEvent rtpsapListener)
	{
		this.rtpsapListener = rtpsapListener;
	}

}
