/*
 * Tracks one connection's parsing and dispatch state, and most members are plain getters and
 * setters. Header parsing is tracked by headerLength and contentLength through gotHeader,
 * getReqSize and resetHeader, and a chunked message by chunkedInfo plus a done flag. Queued
 * messages and leftovers sit in collections with no lock. The pending request, the RTP interleave
 * handlers and the HTTP sessions each take a lock, and those three are the only parts that do;
 * every other field is read and written without one.
 */
package com.lanteza.wms.server;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * State of one network session (the attachment that ServerHandler keeps on each IoSession): the
 * protocol found by the decoder, the HTTP header of the request being read, queued messages, leftover
 * bytes of RTSP/SIP requests, pending long-poll requests and RTP interleave handlers.
 */
public class RtmpSessionInfo
{
	/**
	 * Stays 0 until setProtocol is called.
	 */
	private int protocol = 0;
	private String protocolStr = null;
	private boolean ssl = false;
	private boolean open = false;
	private boolean closed = false;
	private boolean idleRunning = false;
	private boolean didNotifySessionOpen = false;
	private boolean closeOnIdle = false;
	/**
	 * -1 until a client id is assigned with setClientId.
	 */
	private int clientId = -1;
	private String ipAddress = null;
	private String localIpAddress = null;
	/**
	 * Length of the header of the request being read; 0 means no header yet, which is what
	 * gotHeader tests.
	 */
	private int headerLength = 0;
	private int contentLength = 0;
	private String path = null;
	private String userAgent = null;
	private String contentType = null;
	private String accept = null;
	private String method = null;
	private RtmpChunkedInfo chunkedInfo = null;
	private IServer server = null;
	private VHost vHost = null;
	private HostPort hostPort = null;
	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	private String rtspSessionId = null;
	private String rtspTunnelingSessionId = null;
	/**
	 * Starts at 30000 until setRTSPRequestTimeout changes it.
	 */
	private int rtspRequestTimeout = 30000;
	/**
	 * Both stay -1 until their setters are called.
	 */
	private long lastBytesToWriteBytes = -1;
	private long lastBytesToWriteTimecode = -1;

	/**
	 * When set, the next resetHeader also drops chunkedInfo and clears this flag.
	 */
	private boolean chunkedMsgDone = false;
	/**
	 * Plain counter moved by incInHandler and decInHandler; no lock is taken.
	 */
	private int inHandler = 0;
	/**
	 * First in, first out: addMessageQueue appends at the tail and getFirstMessageQueue takes from
	 * the head.
	 */
	private LinkedList<Object> messageQueue = new LinkedList<Object>();
	private List<RtmpLeftover> leftovers = new ArrayList<RtmpLeftover>();
	private RtmpRequestMessage pendingRequest = null;
	private Map<Integer, IRTPMessageHandler> rtpInterleaveHandlers = new HashMap<Integer, IRTPMessageHandler>();
	/**
	 * The LinkedHashSet keeps insertion order, so the oldest session comes first; addHTTPSession
	 * relies on this when trimming.
	 */
	private Set<IHTTPStreamerSession> httpSessions = new LinkedHashSet<IHTTPStreamerSession>();

	public RtmpSessionInfo(boolean isSSL, String protocolStr)
	{
		this.ssl = isSSL;
		this.protocolStr = protocolStr;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public boolean isOpen()
	{
		return open;
	}

	public void setOpen(boolean open)
	{
		this.open = open;
	}

	public boolean isClosed()
	{
		return closed;
	}

	public void setClosed(boolean closed)
	{
		this.closed = closed;
	}

	public boolean isIdleRunning()
	{
		return idleRunning;
	}

	public void setIdleRunning(boolean idleRunning)
	{
		this.idleRunning = idleRunning;
	}

	public boolean isDidNotifySessionOpen()
	{
		return didNotifySessionOpen;
	}

	public void setDidNotifySessionOpen(boolean didNotifySessionOpen)
	{
		this.didNotifySessionOpen = didNotifySessionOpen;
	}

	public boolean isCloseOnIdle()
	{
		return closeOnIdle;
	}

	public void setCloseOnIdle(boolean closeOnIdle)
	{
		this.closeOnIdle = closeOnIdle;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public void setLocalIpAddress(String localIpAddress)
	{
		this.localIpAddress = localIpAddress;
	}

	public int getHeaderLength()
	{
		return headerLength;
	}

	public void setHeaderLength(int headerLength)
	{
		this.headerLength = headerLength;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public String getAccept()
	{
		return accept;
	}

	public void setAccept(String accept)
	{
		this.accept = accept;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public RtmpChunkedInfo getChunkedInfo()
	{
		return chunkedInfo;
	}

	public void setChunkedInfo(RtmpChunkedInfo chunkedInfo)
	{
		this.chunkedInfo = chunkedInfo;
	}

	public IServer getServer()
	{
		return server;
	}

	public void setServer(IServer server)
	{
		this.server = server;
	}

	public VHost getVHost()
	{
		return vHost;
	}

	public void setVHost(VHost vHost)
	{
		this.vHost = vHost;
	}

	public HostPort getHostPort()
	{
		return hostPort;
	}

	public void setHostPort(HostPort hostPort)
	{
		this.hostPort = hostPort;
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public String getRTSPSessionId()
	{
		return rtspSessionId;
	}

	public void setRTSPSessionId(String rtspSessionId)
	{
		this.rtspSessionId = rtspSessionId;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public int getRTSPRequestTimeout()
	{
		return rtspRequestTimeout;
	}

	public void setRTSPRequestTimeout(int rtspRequestTimeout)
	{
		this.rtspRequestTimeout = rtspRequestTimeout;
	}

	public long getLastBytesToWriteBytes()
	{
		return lastBytesToWriteBytes;
	}

	public void setLastBytesToWriteBytes(long lastBytesToWriteBytes)
	{
		this.lastBytesToWriteBytes = lastBytesToWriteBytes;
	}

	public long getLastBytesToWriteTimecode()
	{
		return lastBytesToWriteTimecode;
	}

	public void setLastBytesToWriteTimecode(long lastBytesToWriteTimecode)
	{
		this.lastBytesToWriteTimecode = lastBytesToWriteTimecode;
	}

	/**
	 * True once a positive header length is set; resetHeader turns it false again.
	 */
	public boolean gotHeader()
	{
		return headerLength > 0;
	}

	public void resetHeader()
	{
		headerLength = 0;
		contentLength = 0;
		// chunkedInfo survives a reset unless setChunkedMsgDone(true) came first, so
		// inChunkedMessage stays true across resets until the message is marked done.
		if (chunkedMsgDone)
		{
			chunkedInfo = null;
			chunkedMsgDone = false;
		}
	}

	/**
	 * Total bytes of the request, for example a 120-byte header and a 500-byte body give 620.
	 */
	public int getReqSize()
	{
		return headerLength + contentLength;
	}

	public boolean inChunkedMessage()
	{
		return chunkedInfo != null;
	}

	public void setChunkedMsgDone(boolean chunkedMsgDone)
	{
		this.chunkedMsgDone = chunkedMsgDone;
	}

	public int getInHandler()
	{
		return inHandler;
	}

	public void incInHandler()
	{
		inHandler++;
	}

	public void decInHandler()
	{
		inHandler--;
	}

	public void addMessageQueue(Object message)
	{
		messageQueue.add(message);
	}

	public Object getFirstMessageQueue()
	{
		// poll returns null when the queue is empty, so callers get null rather than an exception.
		return messageQueue.poll();
	}

	public boolean isMessageQueueEmpty()
	{
		return messageQueue.isEmpty();
	}

	public boolean isLeftover()
	{
		return leftovers.size() > 0;
	}

	public List<RtmpLeftover> getLeftovers()
	{
		// Returns the live list, not a copy, so changes made through it show up in isLeftover.
		return leftovers;
	}

	public void addLeftover(RtmpLeftover leftover)
	{
		leftovers.add(leftover);
	}

	public void clearLeftover()
	{
		leftovers.clear();
	}

	public synchronized boolean isPendingRequest()
	{
		return pendingRequest != null;
	}

	public synchronized void setPendingRequest(RtmpRequestMessage pendingRequest)
	{
		this.pendingRequest = pendingRequest;
	}

	public synchronized RtmpRequestMessage getAndClearPendingRequest()
	{
		// The read and the clear happen under one lock, so of two concurrent callers only one gets
		// the request and the other gets null.
		RtmpRequestMessage ret = pendingRequest;
		pendingRequest = null;
		return ret;
	}

	public void addRTPInterleaveHandler(int channel, IRTPMessageHandler handler)
	{
		synchronized(rtpInterleaveHandlers)
		{
			// put replaces any handler already registered on the same channel.
			rtpInterleaveHandlers.put(new Integer(channel), handler);
		}
	}

	public IRTPMessageHandler getRTPInterleaveHandler(int channel)
	{
		synchronized(rtpInterleaveHandlers)
		{
			// null when no handler is registered for the channel.
			return rtpInterleaveHandlers.get(new Integer(channel));
		}
	}

	public void clearRTPInterleaveHandler()
	{
		synchronized(rtpInterleaveHandlers)
		{
			rtpInterleaveHandlers.clear();
		}
	}

	// keeps at most maxSessions HTTP sessions on this TCP session (0: no limit), dropping the oldest
	public void addHTTPSession(HTTPStreamerSessionBase httpSession, int maxSessions)
	{
		synchronized(httpSessions)
		{
			// Removing first and then adding moves an existing session to the newest end. Example:
			// with maxSessions 2 and sessions A, B, adding C gives A, B, C and the loop removes A,
			// leaving B, C; adding B again to A, B gives A, B with nothing removed.
			httpSessions.remove(httpSession);
			httpSessions.add(httpSession);
			if (maxSessions > 0)
			{
				Iterator<IHTTPStreamerSession> iter = httpSessions.iterator();
				// The loop stops as soon as the size reaches maxSessions; because the new session
				// is last, any maxSessions of 1 or more keeps it.
				while (httpSessions.size() > maxSessions && iter.hasNext())
				{
					iter.next();
					iter.remove();
				}
			}
		}
	}

	public Set<IHTTPStreamerSession> getHTTPSession()
	{
		synchronized(httpSessions)
		{
			// Returns a copy in the same order, so callers can iterate while other threads add or
			// trim sessions.
			return new LinkedHashSet<IHTTPStreamerSession>(httpSessions);
		}
	}
}
