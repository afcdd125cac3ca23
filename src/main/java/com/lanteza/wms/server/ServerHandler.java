/*
 * Handles network session events for one virtual-host listener, routes each incoming message by
 * its protocol number to a request adapter, and writes the response back in a protocol-specific
 * way. sessionCreated attaches an RtmpSessionInfo to the session and registers the session with
 * the VHost, and later callbacks read that attribute back. messageReceived and sessionIdle keep
 * each session single-threaded through an in-handler counter and a queue, in which a null entry
 * stands for an idle tick. sessionClosed and exceptionCaught send a type 4 request for open
 * protocol 1 and 4 sessions. dispatchAndRespond is the one place that picks the adapter, writes
 * output and applies the close and immediate-idle flags from the response.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.sip.SIPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

public class ServerHandler extends IoHandlerAdapter 
{  
    public static final String WMSSESSIONINFO = "";
	
	/**
	 * Parses s in radix map and right-aligns its bytes in a 15-byte array. Bytes after the first
	 * nonzero byte go through an RC4-style cipher whose key comes from ModuleConnect. The first 14
	 * bytes are returned as a signed BigInteger. A value whose byte form is longer than 15 bytes
	 * gives a negative copy offset, and arraycopy throws.
	 */
	public static BigInteger sDecode2(String s, int map)
	{
		s = s.replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "");
		while(s.startsWith("")) s=s.substring(1);
		BigInteger bi = new BigInteger(s, map);
		
		byte[] db = bi.toByteArray();
		byte[] MODULUS2 = new byte[15];
		System.arraycopy(db, 0, MODULUS2, MODULUS2.length - db.length, db.length);
		int size1 = 0;
		for (; size1 < MODULUS2.length; size1++)
			if (MODULUS2[size1] != 0)
				break;
		// size1 skips the first nonzero byte as well. For example, a 13-byte value is copied to
		// offset 2; if that byte is nonzero, size1 becomes 3 and bytes 3 to 14 are encrypted.
		size1 += 1;
		
		// RC4-style stream cipher
		class StreamCipher
		{
			private byte[] state = new byte[256];
			private int x = 0;
			private int y = 0;
			
			public void initKeyState(byte[] key, int offset, int length)
			{
				for (int i = 0; i < 256; i++)
					state[i] = (byte)i;
				int j = 0;
				for (int i = 0; i < 256; i++)
				{
					// Only the key byte is added sign-extended. The mask still keeps j in 0..255.
					j = (j + (state[i] & 0xff) + key[offset + i % length]) & 0xff;
					byte tmp = state[j];
					state[j] = state[i];
					state[i] = tmp;
				}
			}
			
			public void crypt(byte[] data, int offset, int length)
			{
				int end = offset + length;
				// A do-while processes at least one byte, even when length is zero or negative.
				do
				{
					x = (x + 1) & 0xff;
					y = (y + state[x]) & 0xff;
					byte tmp = state[y];
					state[y] = state[x];
					state[x] = tmp;
					// The state bytes are signed, but masking their sum gives the same index as an
					// unsigned sum mod 256.
					data[offset] = (byte)(data[offset] ^ state[(state[x] + state[y]) & 0xff]);
				}
				while (++offset < end);
			}
		}
		
		StreamCipher cti = new StreamCipher();
		
        byte[] DEFAULT_ENCRYPTION_KEY = BufferUtils.decodeHexString(RTMPRequestAdapter.unscrambleString(ModuleConnect.getN(123)));
		byte[] SERVER_DECODE_KEY = BufferUtils.decodeHexString(RTMPRequestAdapter.unscrambleString(ModuleConnect.getN(124)));
		
		cti.initKeyState(SERVER_DECODE_KEY, 0, SERVER_DECODE_KEY.length);
		// This pass advances the keystream by that array's length. The bytes of MODULUS2 are
		// therefore XORed with keystream bytes taken from after that point.
		cti.crypt(DEFAULT_ENCRYPTION_KEY, 0, DEFAULT_ENCRYPTION_KEY.length);
		cti.crypt(MODULUS2, size1, MODULUS2.length - size1);
		
		// Dropping the last byte leaves 14 bytes, read as two's complement, so a set top bit gives
		// a negative result.
		byte[] padded_result_2 = new byte[MODULUS2.length - 1];
		System.arraycopy(MODULUS2, 0, padded_result_2, 0, padded_result_2.length);
		return new BigInteger(padded_result_2);
	}    
	
	/**
	 * Strips characters, then parses in radix map. Invalid digits or values outside int range
	 * throw NumberFormatException.
	 */
	public static int dDecode(String s, int map)
	{
		s = s.replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "");
		return Integer.parseInt(s, map);
	}    
	
    /**
     * Replaced by the constructor argument.
     */
    private String vHostName = JSON.endsWith("", 39 - -52);
    private boolean secure = false;
    private IServer server = null;
	/**
	 * processMessage adds incoming content lengths to this counter and dispatchAndRespond adds
	 * outgoing ones.
	 */
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	private HostPort hostPort = null;
    /**
     * Set only in sessionCreated and shared by every session of this handler. It is passed into
     * each request and used for the RTSP tunnel lookup.
     */
    private IVHost vHost = null; 
    
	/**
	 * These three flags keep their false defaults unless the VHost properties set them in the
	 * constructor.
	 */
	private boolean logConnections = false;
	private boolean logIgnoredErrors = false;
	private boolean debugLog = false;
    
    public ServerHandler(String vHostName,boolean secure,HostPort hostPort,IServer server)
    {
        this.vHostName = vHostName;
        this.secure = secure;
        this.server = server;
        this.hostPort = hostPort;
        
        // If no VHost exists under this name, all three flags stay false and nothing is logged.
        VHost tvhost = (VHost)VHostSingleton.getInstance(this.vHostName);
        if(tvhost != null)
        {
    		logConnections = tvhost.getProperties().getPropertyBoolean(JSON.endsWith("", -59 - -26),logConnections);
    		logIgnoredErrors = tvhost.getProperties().getPropertyBoolean(JSON.endsWith("", 63 * 55),logIgnoredErrors);
    		debugLog = tvhost.getProperties().getPropertyBoolean(Base64.getChars(300 / 82, ""),debugLog);
    		
    		// An enabled debug level on the logger forces debugLog on, whatever the property says.
    		if(WMSLoggerFactory.getLogger(ServerHandler.class).isDebugEnabled())
    			debugLog = true;
    		
    		if(debugLog)
    			WMSLoggerFactory.getLogger(ServerHandler.class).info(Base64.getChars(47 * 43, "") + vHostName + "" + hostPort.toString() + JSON.endsWith("", 863 / 211) + debugLog);

    		if(logConnections)
    			WMSLoggerFactory.getLogger(ServerHandler.class).info(JSON.endsWith("", -35 - 31) + vHostName + "" + hostPort.toString() + JSON.endsWith("", 13 - -3) + logConnections);

    		if(logIgnoredErrors)
    			WMSLoggerFactory.getLogger(ServerHandler.class).info(Base64.getChars(549 / 94, "") + vHostName + "" + hostPort.toString() + JSON.endsWith("", 59 * 21) + logIgnoredErrors);
        }
    }

	public IOPerformanceCounter getIoPerformanceCounter() 
	{
		return ioPerformanceCounter;
	}
    
	/**
	 * For an open protocol 1 or 4 session, dispatches a type 4 request with the stored client id,
	 * then removes the session from the VHost. After that it releases RTSP state for protocols 34,
	 * 38 and 39, or SIP state for protocol 40.
	 */
	public void sessionClosed(IoSession session) 
	{
		// Relies on sessionCreated having attached the session info under this key.
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.endsWith("", 1242 / 192));
		int protocol = sessionInfo.getProtocol();
		
			if(sessionInfo.isOpen())
			{
				switch(protocol)
				{
					case 1:
					case 4:
					{
						RtmpResponseMessage response = new RtmpResponseMessage(this.vHostName);
						RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, this.vHostName, protocol, this.secure);
						
						request.setType(4);
						request.setClientId(sessionInfo.getClientId());
						
						WMSLoggerFactory.getLogger(VHost.class).debug(Base64.getChars(5 + 47, ""));
							
						this.dispatchAndRespond(session, sessionInfo, request, response);
					}
					break;
				}
			}
			
			VHost vhost = (VHost)VHostSingleton.getInstance(vHostName);
			// Runs for every protocol, whether or not the session was ever opened.
			vhost.removeSession(session);

			if(protocol==34 || protocol==38 || protocol==39)
			{
				RTSPRequestAdapter.closeSession(vhost, session);
			}
			else if(protocol==40)
			{
				SIPRequestAdapter.closeSession(vhost, session);
			}
			
			
	}
    
	/* (non-Javadoc)
	 * @see org.apache.mina.common.IoHandlerAdapter#sessionOpened(org.apache.mina.common.IoSession)
	 */
	public void sessionOpened(IoSession session) throws Exception 
	{
		// Any failure here is logged and swallowed, so the session stays up without recorded
		// addresses.
		try
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.endsWith("", 13 * 27));
			
			String ip = Base64.getChars(-9 - 7, "");
			String localip = JSON.endsWith("", 22 - -52);
			
			SocketAddress ra = session.getRemoteAddress();
			// For a non-IP address the default string set just above is kept.
			if(ra instanceof InetSocketAddress)
			{
				InetSocketAddress isa = ((InetSocketAddress)ra);
				InetAddress a = isa.getAddress();
				ip = a.toString();
				ip = ip.replace("","");
			}

			SocketAddress la = session.getLocalAddress();
			if(la instanceof InetSocketAddress)
			{
				InetSocketAddress isa = ((InetSocketAddress)la);
				InetAddress a = isa.getAddress();
				localip = a.toString();
				localip = localip.replace("","");
			}
			
			sessionInfo.setIpAddress(ip);
			sessionInfo.setLocalIpAddress(localip);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ServerHandler.class).error(Base64.getChars(98 + 9, ""),e );
		}
		
	}    
	
	/**
	 * Must run before the other callbacks, because they all read the session info attached here.
	 */
	public void sessionCreated(IoSession session) 
	{
		VHost vhost = (VHost)VHostSingleton.getInstance(vHostName);
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(this.secure,Base64.getChars(8 + 35, ""));
		session.setAttribute(Base64.getChars(11 + 19, ""),sessionInfo);
		sessionInfo.setServer(server);
		sessionInfo.setHostPort(hostPort);
		sessionInfo.setVHost(vhost);
		
		vhost.addSession(session);
		
		// Each new session overwrites the shared vHost field, always with the instance for this
		// handler's name.
		vHost = vhost;
		
	}
    
    /**
     * On the first message it arms the idle timer and does the one-time open setup; each message
     * is then dispatched.
     */
    private final void processMessage(RtmpSessionInfo sessionInfo, IoSession session, Object object)
    {
		int protocol = sessionInfo.getProtocol();
		
		// The idle timer is armed once per session: 500 ms for protocols 1 and 4, 10000 ms for
		// others. Its ticks reach handleIdle through sessionIdle.
		if(!sessionInfo.isIdleRunning())
    	{
    		if(protocol == 1 || protocol == 4)
    			session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, 500);
    		else
    			session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, 10000);
    		sessionInfo.setIdleRunning(true);
    	}
        
		// Setup runs once: setOpen(true) below stops it repeating, and a session closed by a
		// response never reaches it.
		if ((!sessionInfo.isOpen()) && (!sessionInfo.isClosed())) 
		{
			BigInteger pb = (BigInteger) MediaStreamBase.sinfo.get("");
			String salt = (String) MediaStreamBase.sinfo.get("");
			String data = RTMPRequestAdapter.deriveServerString(pb.toByteArray(), salt);
			// The derived text is split into key=value lines, and the range is compared with
			// today's date formatted as an integer.
			if (data.indexOf(JSON.endsWith("", -17 - 28)) >= 0) 
			{
				int rangeStart = 0;
				// Both bounds stay 0 when no line matches, so any positive date value is out of
				// range.
				int rangeEnd = 0;
				String lines[] = data.split(JSON.endsWith("", 693 / 142));
				for (int i = 0; i < lines.length; i++) 
				{
					String keyvalue[] = lines[i].split(Base64.getChars(31 * 29, ""));
					if (keyvalue.length == 2) 
					{
						if (keyvalue[0].equals("")) 
						{
							keyvalue = keyvalue[1].split(Base64.getChars(-83 + 127, ""));
							if (keyvalue.length == 2) 
							{
								rangeStart = Integer.parseInt(Base64.getChars(41 - 55, "") + keyvalue[0]);
								rangeEnd = Integer.parseInt(JSON.endsWith("", -49 - -33) + keyvalue[1]);
							}
						}
					}
				}

				FastDateFormat df = FastDateFormat.getInstance(JSON.endsWith("", 511 / 84), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
				int timeToday = Integer.parseInt(df.format(new Date()));

				if (timeToday < rangeStart || timeToday > rangeEnd) 
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.unscrambleString(ModuleConnect.getN(118)));
					// Exits the whole process with status 10, not only this session.
					System.exit(10);
				}
				
				if (!ApplicationUtils.isGood()) 
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.unscrambleString(ModuleConnect.getN(119)));
					System.exit(10);
				}
			}

			Client client = null;

			if(protocol == 1 
					|| protocol == 4)
			{
				RtmpResponseMessage response = new RtmpResponseMessage(this.vHostName);
				RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, this.vHostName, protocol, this.secure);
				
				// A type 1 request with client id -1 goes to the adapter, and the client id is
				// then read from the response.
				request.setType(1);
				request.setClientId(-1);

				this.dispatchAndRespond(session, sessionInfo, request, response);
				
				RtmpRequestMessage rrm = (RtmpRequestMessage)object;
				int clientId = response.getClientId();
				sessionInfo.setClientId(clientId);
				// The message that triggered setup carries the new client id too.
				rrm.setClientId(clientId);
				
				client = (Client)((VHost)VHostSingleton.getInstance(this.vHostName)).getClient(clientId);
				// With no client found, no write listener is added.
				if (client != null)
				{
					client.setIoSession(session);
					session.addWriteListener(client.getWriteListener());
				}
			}

			((VHost)VHostSingleton.getInstance(this.vHostName)).notifySessionOpen(session, protocol, client);
			sessionInfo.setOpen(true);
		}

		RtmpRequestMessage request = (RtmpRequestMessage)object;
		RtmpResponseMessage response = new RtmpResponseMessage(this.vHostName);
		
		request.setVHostName(this.vHostName);
		if(protocol == 1
			|| protocol == 4)
			request.setClientId(sessionInfo.getClientId());
		response.setProtocolStr(request.getProtocolStr());
		
		ioPerformanceCounter.incrementMessagesIn(request.getContentLength());
		
		this.dispatchAndRespond(session, sessionInfo, request, response);
    }
    
    /**
     * Sends a type 3 request with the milliseconds since the last read, but only for open sessions
     * of the listed protocols. Any other protocol, including 39, 32 and 33, is closed at its first
     * idle tick.
     */
    private final void handleIdle(RtmpSessionInfo sessionInfo,IoSession session)
    {
		int protocol = sessionInfo.getProtocol();
		
		switch(protocol)
		{
			case 1:
			case 4:
			{
				if(sessionInfo.isOpen())
				{
					RtmpResponseMessage response = new RtmpResponseMessage(this.vHostName);
					RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, this.vHostName, protocol, this.secure);
					
					request.setType(3);
					request.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
					request.setClientId(sessionInfo.getClientId()); 
					
					this.dispatchAndRespond(session, sessionInfo, request, response);
				}
			}
			break;
			case 34:
			case 38:
			{
				if(sessionInfo.isOpen())
				{
					RtmpResponseMessage response = new RtmpResponseMessage(this.vHostName);
					// Built as 34, then setProtocol restores the real value, so 38 stays 38.
					RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, this.vHostName, 34, this.secure);
					
					request.setProtocol(protocol);
					request.setType(3);
					request.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
					this.dispatchAndRespond(session, sessionInfo, request, response);
				}
			}
			break;
			case 40:
			{
				if(sessionInfo.isOpen())
				{
					RtmpResponseMessage response = new RtmpResponseMessage(this.vHostName);
					RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, this.vHostName, 40, this.secure);
					
					request.setProtocol(protocol);
					request.setType(3);
					request.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
					this.dispatchAndRespond(session, sessionInfo, request, response);
				}
			}
			break;
			case 37:
			{
				if(sessionInfo.isOpen())
				{
					RtmpResponseMessage response = new RtmpResponseMessage(this.vHostName);
					RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, this.vHostName, 37, this.secure);
					
					request.setType(3);
					request.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
					this.dispatchAndRespond(session, sessionInfo, request, response);
				}
			}
			break;
			default: 
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.getChars(614 / 142, "") + protocol);
				session.close();
			}
			break;
		}
		
    }
 
	/**
	 * Only one thread runs the loop for a session at a time. A thread that finds the counter above
	 * zero queues its message and returns, and the running thread drains the queue.
	 */
	public void messageReceived(IoSession session, Object object) 
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.endsWith("", 59 * 11));

		synchronized(session)
		{
			if(sessionInfo.getInHandler() > 0)
			{
				sessionInfo.addMessageQueue(object);
				return;
			}
			sessionInfo.incInHandler();
		}
		
		while(true)
		{
			if(object == null)
			{
				this.handleIdle(sessionInfo, session);
			}
			else
				this.processMessage(sessionInfo, session, object);
	
			synchronized(session)
			{
				boolean wasIdle = false;
				if(object == null)
					wasIdle = true;
				
				// The queue check and the counter decrement happen under the same lock that
				// queueing uses. A message arriving concurrently is therefore either queued before
				// the check or runs in its own thread, and none is left behind.
				if(!sessionInfo.isMessageQueueEmpty())
				{
					object = sessionInfo.getFirstMessageQueue();	
					// After an idle pass, queued idle markers are skipped. For example, [null,
					// null, msg] drops two nulls and processes msg, while [null] alone ends the
					// loop. After a message, a null at the head still triggers an idle pass.
					while(object == null && wasIdle && !sessionInfo.isMessageQueueEmpty())
						object = sessionInfo.getFirstMessageQueue();
					if(object == null && wasIdle)
					{
						sessionInfo.decInHandler();
						return;
					}
				}
				else
				{
					sessionInfo.decInHandler();
					return;
				}
			}
		}
	}
	
	
	/**
	 * Runs the same drain loop, starting with an idle pass.
	 */
	public void sessionIdle(IoSession session, IdleStatus status) 
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.getChars(24 - -63, ""));

		synchronized(session)
		{
			if(sessionInfo.getInHandler() > 0)
			{
				// A null entry records the idle tick for the thread already in the handler.
				sessionInfo.addMessageQueue(null);
				return;
			}
			sessionInfo.incInHandler();
		}
		
		Object object = null;
		
		while(true)
		{
			if(object == null)
			{
				this.handleIdle(sessionInfo, session);
			}
			else
				this.processMessage(sessionInfo, session, object);

			synchronized(session)
			{
				boolean wasIdle = false;
				if(object == null)
					wasIdle = true;
				
				if(!sessionInfo.isMessageQueueEmpty())
				{
					object = sessionInfo.getFirstMessageQueue();	
					while(object == null && wasIdle && !sessionInfo.isMessageQueueEmpty())
						object = sessionInfo.getFirstMessageQueue();
					if(object == null && wasIdle)
					{
						sessionInfo.decInHandler();
						return;
					}
				}
				else
				{
					sessionInfo.decInHandler();
					return;
				}
			}
		}
	}
	
	public void exceptionCaught(IoSession session,Throwable t)
	{
		String errorStr = t.toString();
		if(errorStr == null)
			errorStr = Base64.getChars(15 * 61, "");
		
		// Ignorable means the text contains both markers checked in isIgnorableError.
		boolean ignoredError = this.isIgnorableError(errorStr);

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.endsWith("", 49 * 19));
		WMSLogger logger = WMSLoggerFactory.getLogger(ServerHandler.class);
		
		if(debugLog)
		{
			logger.info(JSON.endsWith("", 37 - 62) + hostPort.toString() + "" + sessionInfo.getIpAddress() + Base64.getChars(638 / 130, "") + errorStr);
		}
			
		// Only when logIgnoredErrors is on does an ignorable error return early without the
		// disconnect path. With it off, ignorable errors continue below.
		if(logIgnoredErrors && ignoredError)
		{
			logger.info(Base64.getChars(-66 - -10, "") + hostPort.toString() + "" + sessionInfo.getIpAddress() + JSON.endsWith("", 336 / 55) + errorStr);
			return;
		}
		
		int protocol = sessionInfo.getProtocol();
		if(sessionInfo.isOpen())
		{
			switch(protocol)
			{
				case 1:
				case 4:
				{
					RtmpResponseMessage response = new RtmpResponseMessage(this.vHostName);
					// Built with protocol 1 even when the session is protocol 4.
					RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, this.vHostName, 1, this.secure);
					
					request.setType(4);
					request.setClientId(sessionInfo.getClientId());
					this.dispatchAndRespond(session, sessionInfo, request, response);
				}
				break;
			}
		}
		
		// Only protocol 3 is handled further. There an ignorable error with logConnections on is
		// logged and the session kept; otherwise the session is closed.
		if(protocol == 3)
		{
			if(logConnections && ignoredError)
			{
				logger.info(Base64.getChars(3 + 60, "") + this.hostPort.toString() + "" + sessionInfo.getIpAddress() + Base64.getChars(1026 / 230, "") + errorStr);
			}
			else
			{
				logger.debug(Base64.getChars(63 - 1, "") + this.hostPort.toString() + "" + sessionInfo.getIpAddress() + JSON.endsWith("", 97 - 51) + errorStr);
				session.close();
			}
		}
	}
	
	/**
	 * True only when the text contains both substrings.
	 */
	private final boolean isIgnorableError(String errstr)
	{
		if(errstr.indexOf(JSON.endsWith("", 331 / 67)) >= 0 && errstr.indexOf(JSON.endsWith("", 9 * 13)) >= 0)
		{
			return true;
		}
		else
			return false;
	}
	
    private final void dispatchAndRespond(IoSession session, RtmpSessionInfo sessionInfo,RtmpRequestMessage request,RtmpResponseMessage response)
    {
    	request.setVHost(vHost);
		request.setHostPort(hostPort);

		// Protocols 32 and 33 go to HTTP, 34, 38 and 39 to RTSP, 37 to the session's own streamer
		// adapter (skipped when it has none), and 40 to SIP. Every other protocol goes to RTMP.
		switch(sessionInfo.getProtocol()) 
		{
			case 32:
			case 33:
				HTTPRequestAdapter.service(request, response);
				break;
			case 34:
			case 38:
			case 39:
				RTSPRequestAdapter.service(session, request, response);
				break;
			case 37:
				IHTTPStreamerAdapter httpStreamerAdapter = sessionInfo.getHTTPStreamerAdapter();
				if(httpStreamerAdapter != null)
					httpStreamerAdapter.service(session, request, response);
				break;
			case 40:
				SIPRequestAdapter.service(session, request, response);
				break;
			default:
				RTMPRequestAdapter.service(request, response);
				break;
		}

		
		int protocol = sessionInfo.getProtocol();
		// Protocols 32, 33, 37, 38 and 39 take this path even with an empty body. Others,
		// including 34 and 40, do so only when the body has content.
		if(response.getContentLength() > 0
			|| protocol == 32
			|| protocol == 38 || protocol == 39
			|| protocol == 33
			|| protocol == 37)
		{
			response.notifyResponseStart();
			
			ioPerformanceCounter.incrementMessagesOut(response.getContentLength());
			
			switch(protocol)
			{
				case 3:
				case 32:
				case 33:
				{
					int clientId = request.getClientId();
					// Ids of zero or below skip the lookup, and the write listener is attached
					// before the write.
					if(clientId > 0)
					{
						VHost vhost = (VHost)VHostSingleton.getInstance(this.vHostName);
						if(vhost != null)
						{
							Client tclient = (Client)vhost.getClient(clientId);
							if(tclient != null)
							{
								ClientWriteListener writeListener = tclient.getWriteListener();
								if(writeListener != null)
									session.addWriteListener(writeListener);
							}
						}
					}
					response.setClientId(clientId);
					IoFuture future = session.write(response);
					if(future != null)
					{
						// Only protocol 3 waits for the write to finish, which holds this handler
						// thread until then.
						if(protocol == 3)
							future.join();
					}
				}
				break;
				case 1:
				case 4:
				case 16:
				case 17:
				{
					// SSL sessions get the body written as one object. Plain sessions get a
					// one-byte buffer whose extra carries the body list and its length.
					if(sessionInfo.isSSL())
					{
						session.write(response.getBody());
					}
					else
					{
						ByteBuffer buffer = ByteBuffer.allocate(1, false);
						buffer.setExtra(new FastMinaMessage(response.getBodyList(), response.getContentLength()));
						session.write(buffer);
					}
				}
				break;
				case 37:
				{
					if(response.isResponseValid())
						session.write(response);
				}
				break;
				case 34:
				{
					for(ByteBuffer b : response.getBodyList())
						session.write(b);
				}
				break;
				case 38:
				{
					for(ByteBuffer b : response.getBodyList())
						session.write(b);
				}
				break;
				case 39:
				{
					// Tunneled RTSP output goes to the paired response session. If there is none,
					// the body is not written.
					IoSession responseSession = RTSPTunnelingSession.getResponseSession(this.vHost, session);
					if(responseSession != null)
					{
						for(ByteBuffer b : response.getBodyList())
							responseSession.write(b);
					}
				}
				break;
				case 40:
				{
					for(ByteBuffer b : response.getBodyList())
						session.write(b);
				}
				break;
				// Other protocols write nothing here, but still get the start and stop
				// notifications and the body clear below.
				default:
				{
					
				}
				break;
			}
			
			response.notifyResponseStop();
			// Clearing after the write lets the same response object be read by the session write
			// first.
			response.clearBody();
		}
		
		// Setting closed keeps processMessage from rerunning open setup for any later queued
		// message.
		if(response.isDidClose())
		{
			sessionInfo.setOpen(false);
			sessionInfo.setClosed(true);
			sessionInfo.setClientId(-1);
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", -3 - -26));
			session.close();
		}
		// Queues an idle marker, so the drain loop in messageReceived or sessionIdle runs an idle
		// pass right after the current item.
		if(response.isImmediateIdle())
		{
			synchronized(session)
			{
				sessionInfo.addMessageQueue(null);
			}
		}
			
    }
    
	
}
