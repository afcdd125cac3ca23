/*
 * Represents one RTP UDP port pair belonging to a track. bind opens it on the stream's UDP
 * transport, incoming datagrams are passed to a registered IRTPMessageHandler, and responses go
 * out through the transport session reported via sessionOpened and sessionClosed. setTrack must be
 * called before bind, getUDPTransport or sendResponse, because each of these reaches the stream
 * through the track. Whether responses are written is decided on the first send that finds a
 * session, and that choice then stays fixed.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMinaSession;
import com.lanteza.wms.transport.udp.IUDPTransportOutgoingConnection;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;

public class RTPPort implements IUDPMessageHandler
{
	private RTPTrack track = null;

	private String inIpAddress = Base64.getChars(549 / 177, "");
	private String outIpAddress = JSON.endsWith("", 16 + 113);
	private int inPort = -1;
	private int outPort = -1;
	private IRTPMessageHandler handler = null;
	private boolean inMulticast = false;
	private boolean outMulticast = false;
	/**
	 * Selects which of the stream's UDP transports this port uses; inMulticast and outMulticast
	 * are derived only from the address strings in the constructor.
	 */
	private boolean multicast = false;
	private int ttl = 63;
	private int addressCount = 1;
	/**
	 * Non-null while bound; bind unbinds first when it is set, and unbind clears it even when
	 * unbinding fails.
	 */
	private InetSocketAddress boundAddress = null;
	private IUDPTransportSession session = null;
	private IUDPTransportOutgoingConnection outgoingConnection = null;
	/**
	 * 0 means undecided, 1 means interleaved (sendResponse writes nothing), -1 means responses are
	 * written to the UDP session.
	 */
	private int responseState = 0;
	/**
	 * Copied from the RTP stream on each bind, so a bind after setBlockUDPOut replaces the value
	 * that was set.
	 */
	private boolean blockUDPOut = false;
	
	public RTPPort(String inIpAddress, int inPort, String outIpAddress, int outPort, boolean multicast)
	{
		this.inIpAddress = inIpAddress;
		this.inPort = inPort;
		this.outIpAddress = outIpAddress;
		this.outPort = outPort;
		this.multicast = multicast;
		
		this.inMulticast = NetworkUtils.isAddressMulticast(this.inIpAddress);
		this.outMulticast = NetworkUtils.isAddressMulticast(this.outIpAddress);
	}

	public RTPTrack getTrack() 
	{
		return track;
	}

	public void setTrack(RTPTrack track) 
	{
		this.track = track;
	}
	
	public IUDPTransport getUDPTransport()
	{
		return this.track.getRTPStream().getUDPTransport(multicast);
	}
	
	public String getInIpAddress() 
	{
		return inIpAddress;
	}

	public String getOutIpAddress() 
	{
		return outIpAddress;
	}

	public int getInPort() 
	{
		return inPort;
	}

	public int getOutPort() 
	{
		return outPort;
	}

	/**
	 * Direction 1 picks the vhost's incoming datagram config and any other value picks the
	 * outgoing one. TTL and multicast interface are set on the transport before binding. A
	 * configured interface address that fails to resolve is logged as a warning, and binding goes
	 * on with a null interface. A bind failure is logged and leaves boundAddress null.
	 */
	public void bind(int direction)
	{
		try
		{
			if (boundAddress != null)
				unbind();

			IUDPTransport transport = getUDPTransport();
			
			IVHost vhost = track.getVHost();
			
			transport.setRTPContext(vhost.getRTPContext());
			transport.setTimeToLive(ttl);
			
			InetAddress multicastInterfaceAddress = null;
			
			try
			{
			    IApplicationInstance appInstance = this.track.getRTPStream().getAppInstance();
	        	if (appInstance != null)
	            {
				    String multicastBindAddress = appInstance.getRTPProperties().getPropertyStr(JSON.endsWith("", 1492 / 251), null);
				    if (multicastBindAddress != null)
				        multicastInterfaceAddress = InetAddress.getByName(multicastBindAddress);
		            }
			}catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).warn(JSON.endsWith("", 41*21), e);
			}
			
			transport.setMulticastInterfaceAddress(multicastInterfaceAddress);
			
			RTPUDPDatagramConfig udpDatagramConfig = null;
			
			if (direction == 1)
				udpDatagramConfig = vhost.getRTPDatagramConfigIncoming();
			else
				udpDatagramConfig = vhost.getRTPDatagramConfigOutgoing();
			
			RTPStream rtpStream = this.track.getRTPStream();
			if (rtpStream != null)
				blockUDPOut = rtpStream.isBlockUDPOut();
			
			// The port passes itself as the message handler, so datagrams arrive in handleMessage
			// and session events in sessionOpened and sessionClosed.
			boundAddress = transport.bind(udpDatagramConfig, this, inIpAddress, inPort, outIpAddress, outPort, direction);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(JSON.endsWith("", 53 * 23), e);
		}
	}

	/**
	 * When nothing is bound this only clears the field, so calling it twice does no harm.
	 */
	public void unbind()
	{
		try
		{
			if (boundAddress != null)
				getUDPTransport().unbind(boundAddress);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.getChars(11 * 5, ""), e);
		}
		finally
		{
			boundAddress = null;
		}
	}
	
	public void shutdown()
	{
		unbind();
	}
	
	/**
	 * The handler receives datagram payloads from handleMessage; while it is null, incoming
	 * datagrams are dropped.
	 */
	public synchronized IRTPMessageHandler getHandler() 
	{
		return handler;
	}

	public synchronized void setHandler(IRTPMessageHandler handler) 
	{
		this.handler = handler;
	}


	/**
	 * Sends only when an outgoing connection is present; any exception is swallowed without
	 * logging.
	 */
	public void sendMessage(byte[] buf, int offset, int length)
	{
		try
		{
			if (outgoingConnection != null)
				outgoingConnection.sendMessage(buf, offset, length);
		}
		catch(Exception e){}
	}
	
	public void sendResponse(byte[] buf)
	{
		sendResponse(buf, 0, buf.length, null);
	}

	public void sendResponse(byte[] buf, int offset, int length)
	{
		sendResponse(buf, offset, length, null);
	}
	
	/**
	 * Synchronized on the port, the same monitor as sessionOpened and sessionClosed, so the
	 * session cannot change during a write. Without a session the response is dropped and a debug
	 * message is logged.
	 */
	public void sendResponse(byte[] buf, int offset, int length, SocketAddress socketAddress)
	{
		synchronized (this)
        {
    		if (session == null)
    		{
    			WMSLoggerFactory.getLogger(RTPPort.class).debug(Base64.getChars(59 * 39, ""));
    		}
    		else
    		{
    			// decided once: interleaved mode (1) sends nothing here, UDP mode (-1) writes
    			if (responseState == 0)
    			{
    				RTPStream rtpStream = track.getRTPStream();
    				// Only a play-mode stream forced to RTSP interleaving selects state 1; every
    				// other case selects UDP writes, and logs once if UDP output is blocked.
    				if (rtpStream.isModePlay() && rtpStream.isForceRTSPInterleaved())
    				{
    					// switch to interleaved mode
    					responseState = 1;
    				}
    				else
    				{
    					responseState = -1;
    				
    					if (blockUDPOut)
    						WMSLoggerFactory.getLogger(RTPPort.class).info(Base64.getChars(122 + 3, ""));	
    				}
    			}
    			
    			if (responseState < 0)
    			{
    				try
    				{
    					// Inside this branch the state is negative, so the write happens exactly
    					// when blockUDPOut is false.
    					if (!blockUDPOut || responseState >= 0)
    						session.write(buf, offset, length, socketAddress);
    				}
    				catch(Exception e)
    				{
    					WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.getChars(54 + 87, ""), e);
    				}
    			}
    		}
        }
	}

	/**
	 * Stores the session. When the stream has a positive managed delivery delay and count, the
	 * session is MINA-backed and an application instance exists, it logs both values and attaches
	 * them as Integer attributes to the underlying MINA session.
	 */
	@Override
	public synchronized void sessionOpened(IUDPTransportSession session)
	{
		this.session = session;
		
		if (track != null)
		{
			RTPStream rtpStream = track.getRTPStream();
			if (rtpStream != null)
			{
		        int managedDelay = rtpStream.getUDPManagedDeliveryDelay();
		        int maxConnections = rtpStream.getUDPManagedDeliveryCount();
		        
                if (managedDelay > 0 && maxConnections > 0 && session instanceof RTPUDPTransportMinaSession)
                {
                    IApplicationInstance appInstance = rtpStream.getAppInstance();
                    if (appInstance != null)
                    {
                        WMSLoggerFactory.getLogger(RTPPort.class).info(Base64.getChars(1055 / 197, "") + appInstance.getContextStr() + "" + rtpStream.getStreamName() + 
                        		Base64.getChars(49 * 47, "") + maxConnections + Base64.getChars(946 / 189, "") + managedDelay);
                        
                        RTPUDPTransportMinaSession minaSession = (RTPUDPTransportMinaSession)session;
                        minaSession.session.setAttribute(Base64.getChars(1070 / 214, ""), new Integer(managedDelay));
                        minaSession.session.setAttribute(JSON.endsWith("", 3+85), new Integer(maxConnections));
                    }
                }
			}
		}
	}
	
	@Override
	public synchronized void sessionClosed(IUDPTransportSession session)
	{
		this.session = null;
	}
	
	
	/**
	 * Casts the message to a MINA ByteBuffer and passes the backing array from index 0 up to the
	 * limit, ignoring position; a limit of 172 hands over bytes 0 through 171. A message of
	 * another type fails the cast and is logged.
	 */
	@Override
	public void handleMessage(SocketAddress address, Object msg)
	{
		try
		{
			ByteBuffer buffer = (ByteBuffer) msg;
			if (handler != null)
				handler.handleMessage(address, buffer.array(), 0, buffer.limit());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.getChars(46 + 61, ""), e);
		}
	}

	public boolean isInMulticast() 
	{
		return inMulticast;
	}
	
	public boolean isOutMulticast() 
	{
		return outMulticast;
	}

	public boolean isMulticast() 
	{
		return multicast;
	}

	public int getTTL()
	{
		return ttl;
	}

	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}

	public int getAddressCount()
	{
		return addressCount;
	}

	public void setAddressCount(int addressCount)
	{
		this.addressCount = addressCount;
	}

	public boolean isBlockUDPOut()
	{
		return blockUDPOut;
	}

	public void setBlockUDPOut(boolean blockUDPOut)
	{
		this.blockUDPOut = blockUDPOut;
	}	


}
