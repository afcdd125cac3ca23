/*
 * Holds the state of one incoming request on a connection. This includes the wrapped body bytes,
 * connection settings (protocol code, SSL flag, virtual host name, session info) and header fields
 * such as method, path, user agent and lengths. decodeHeader classifies the request by rewriting
 * protocol among the codes 3, 32, 34, 37 and 40. When the result is 3, it also sets type to a
 * REQTYPE_ value and may fill clientId, sequence and fcsCommand from the method string. clone
 * builds a new message over another byte range that keeps this message's connection and header
 * state, including its creation time.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.Locale;

import org.apache.mina.common.ByteBuffer;

public class RtmpRequestMessage 
{
	/**
	 * Values for type; decodeHeader picks among them only when protocol ends up as 3, otherwise
	 * type is left at REQTYPE_SEND.
	 */
	public static final int REQTYPE_UNKNOWN = 0;
    public static final int REQTYPE_OPEN = 1;
    public static final int REQTYPE_SEND = 2;
    public static final int REQTYPE_IDLE = 3;
    public static final int REQTYPE_CLOSE = 4;
    public static final int REQTYPE_FCS = 5;
    public static final int REQTYPE_RTSP = 6;
    public static final int REQTYPE_CROSSDOMAIN = 7;

    /**
     * Default list of user-agent substrings that decodeHeader searches for when it is given a null
     * list.
     */
    public static final String[] REQUSERAGENT_FLASH = new String[] {JSON.endsWith("", 561 / 106), Base64.getChars(119 - 33, ""), Base64.getChars(55 * 63, "")};
    
	private ByteBuffer body = null;
	/**
	 * Protocol code read and rewritten by decodeHeader; 3 is the code that leads to REQTYPE_
	 * classification.
	 */
	private int protocol = 3;
	private boolean ssl = false;
	private String vHostName = JSON.endsWith("", -5 - -43);
	private RtmpSessionInfo sessionInfo = null;
	private long lastReadTime = 0L;

    /**
     * decodeHeader resets this to REQTYPE_SEND at the start of every call before classifying.
     */
    private int type = REQTYPE_SEND;
    /**
     * -1 means not supplied; decodeHeader sets these only when the method splits into exactly
     * three parts and the numbers parse.
     */
    private int clientId = -1;
    private long sequence = -1;
    private int contentLength = 0;
    private int headerLength = 0;
    private String userAgent = JSON.endsWith("", -57 - 15);
    private HostPort hostPort = null;
    private IVHost vHost = null;
    private String fcsCommand = null;
    private String protocolStr = JSON.endsWith("", 13 - 50);
    private String contentType = "";
    private String accept = "";
    private String method = "";
    private IHTTPStreamerAdapter httpStreamerAdapter = null;
    private String path = "";
    
    /**
     * Stays -1 only until a constructor runs, since both constructors call updateCreateTime.
     */
    private long createTime = -1;
    

    /**
     * Neither chunkedMsg nor httpPendingRequestSessionId is copied by clone, so a clone starts
     * with false and null for them.
     */
    private boolean chunkedMsg = false;
    
    private String httpPendingRequestSessionId = null;
       
    public RtmpRequestMessage()
    {
    	updateCreateTime();
    }
    
    /**
     * userAgent and protocolStr get different constant strings here than the field initializers
     * give; body, type and the other header fields keep their initial values.
     */
    public RtmpRequestMessage(RtmpSessionInfo sessionInfo,String vHostName,int protocol,boolean ssl)
    {
    	this.userAgent = JSON.endsWith("", 122 + 40);
    	this.protocolStr = JSON.endsWith("", 3 * 29);
    	this.sessionInfo = sessionInfo;
    	this.vHostName = vHostName;
    	this.protocol = protocol;
    	this.ssl = ssl;
    	updateCreateTime();
    }
    
    private final void updateCreateTime()
    {
    	createTime = System.currentTimeMillis();
    }
    
    /**
     * The new message wraps size bytes of requestBytes from offset as its body. Object fields such
     * as sessionInfo, hostPort, vHost and httpStreamerAdapter are assigned the same references, so
     * both messages point to the same objects.
     */
    public RtmpRequestMessage clone(byte[] requestBytes,int offset,int size)
    {
    	RtmpRequestMessage nmsg = new RtmpRequestMessage();
    	nmsg.body = ByteBuffer.wrap(requestBytes,offset,size);
    	
    	nmsg.protocol = protocol;
    	nmsg.ssl = ssl;
    	nmsg.vHostName = vHostName;
    	nmsg.sessionInfo = sessionInfo;
    	nmsg.lastReadTime = lastReadTime; 
    	
    	nmsg.type = type;
    	nmsg.clientId = clientId;
    	nmsg.sequence = sequence;
    	nmsg.contentLength = contentLength;
    	nmsg.headerLength = headerLength;
    	nmsg.userAgent = userAgent;
    	nmsg.hostPort = hostPort;
    	nmsg.vHost = vHost;
    	nmsg.fcsCommand = fcsCommand;
    	nmsg.protocolStr = protocolStr;
    	nmsg.contentType = contentType;
    	nmsg.accept = accept;
    	nmsg.method = method;
    	nmsg.httpStreamerAdapter = httpStreamerAdapter;
    	nmsg.path = path;
    	
    	// Overwrites the time the no-argument constructor just stamped, so the clone reports the
    	// source message's creation time.
    	nmsg.createTime = createTime;
    	
    	return nmsg;
    }

    @Override
    public String toString()
    {
    	// Builds one line from method, path, protocolStr, contentType, accept, protocol, vHostName
    	// and userAgent, each framed by constant strings.
    	StringBuffer sbuff = new StringBuffer();
    	
    	sbuff.append(Base64.getChars(31 - 48, ""));
    	sbuff.append(Base64.getChars(17 * 29, "") + method + JSON.endsWith("", 64 + 99));
    	sbuff.append(JSON.endsWith("", 29 - 20) + path + Base64.getChars(25 * 31, ""));
    	sbuff.append(JSON.endsWith("", 10 + 29) + protocolStr + JSON.endsWith("", 116 + 58));
    	sbuff.append(JSON.endsWith("", -62 - 31) + contentType + JSON.endsWith("", 727 / 116));
    	sbuff.append(Base64.getChars(16 + 94, "") + accept + Base64.getChars(749 / 238, ""));
    	sbuff.append(JSON.endsWith("", 19 + 41) + protocol + Base64.getChars(-56 - -1, ""));
    	sbuff.append(JSON.endsWith("", 35 * 19) + vHostName + JSON.endsWith("", 1007 / 216));
    	sbuff.append(Base64.getChars(787 / 150, "") + userAgent + Base64.getChars(57 * 19, ""));
    	sbuff.append("");

    	return sbuff.toString();
    }

    public ByteBuffer getBody() 
    {
		return body;
	}

	public void setBody(ByteBuffer body) 
	{
		this.body = body;
	}

	public int getProtocol() 
	{
		return protocol;
	}

	public void setProtocol(int protocol) 
	{
		this.protocol = protocol;
	}

	public String getVHostName() 
	{
		return vHostName;
	}

	public void setVHostName(String vHostName) 
	{
		this.vHostName = vHostName;
	}

	public boolean isSSL() 
	{
		return ssl;
	}

	public void setSSL(boolean ssl) 
	{
		this.ssl = ssl;
	}

	public RtmpSessionInfo getSessionInfo() 
	{
		return sessionInfo;
	}

	public void setSessionInfo(RtmpSessionInfo sessionInfo) 
	{
		this.sessionInfo = sessionInfo;
	}
	
	public long getLastReadTime()
	{
		return lastReadTime;
	}

	public void setLastReadTime(long lastReadTime)
	{
		this.lastReadTime = lastReadTime;
	}
	
	public void setType(int type)
	{
		this.type = type;
	}

	// Decides the protocol from the user agent, protocol string and path, then the request type for protocol 3
	public void decodeHeader(IVHost vHost, RtmpRequestMessage request, String userAgent, String[] requestHeaders, HostPort hostPort, String method)
	{
		// The userAgent, method, vHost and hostPort parameters shadow the fields of the same
		// names; the method reads the parameters and never updates those fields, but it does read
		// the protocolStr field.
		type = REQTYPE_SEND;
		
		// Only code 32 is tested against the user agent; a null userAgent leaves it at 32.
		if (protocol == 32)
		{
			if (userAgent != null)
			{
				// Any listed substring found in the user agent switches to protocol 3, but that
				// choice is then checked against the method below.
				if (requestHeaders == null)
					requestHeaders = REQUSERAGENT_FLASH;
				for(int i=0;i<requestHeaders.length;i++)
				{
					
					if (userAgent.indexOf(requestHeaders[i]) >= 0)
					{
						protocol = 3;
						break;
					}
				}
				
				// With a user-agent match, the first split part of the method must equal one of
				// five constants to keep protocol 3, otherwise it falls back to 32; a null method
				// keeps 3 unchecked.
				if (protocol==3 && method!=null)
				{
					String[] parts = method.split("");
					if (parts == null)
						protocol = 32;
					else
					{
						String c = parts[0];
						if (c.equals(JSON.endsWith("", 1 + 13)) || c.equals(JSON.endsWith("", 57 * 9)) || c.equals(Base64.getChars(-9 + 108, "")) || c.equals(JSON.endsWith("", -47 - 15)) || c.equals(Base64.getChars(885 / 128, "")))
							protocol = 3;
						else
							protocol = 32;						
					}
				}
			}
		}
		
		// For code 32, prefixes of the protocolStr field select 34 or 40. Otherwise, when both
		// hostPort and vHost are given, an adapter found by pathToAdapter selects 37 and is
		// stored. If no adapter is found, it stays 32.
		if (protocol == 32)
		{
			if (protocolStr.startsWith(Base64.getChars(-54 - 59, "")))
				protocol = 34;
			else
			if (protocolStr.startsWith(JSON.endsWith("", 546 / 87)))
			{
				protocol = 40;
			}
			else
			{
				if (hostPort != null && vHost != null)
				{
					IHTTPStreamerAdapter ha = HTTPStreamerUtils.pathToAdapter(vHost, request, hostPort, method);
					if (ha != null)
					{
						protocol = 37;
						this.httpStreamerAdapter = ha;
					}
				}
			}
		}
		else
		if (protocol == 37)
		{
			if (hostPort != null && vHost != null)
			{
				IHTTPStreamerAdapter ha = HTTPStreamerUtils.pathToAdapter(vHost, request, hostPort, method);
				if (ha != null)
				{
					protocol = 37;
					this.httpStreamerAdapter = ha;
				}
			}			
		}

		// type becomes REQTYPE_UNKNOWN and stays so unless pathStr equals one of the six constants
		// below.
		if (protocol == 3)
		{
        	type = REQTYPE_UNKNOWN;
        	String pathStr = Base64.getChars(293 / 47, "");
        	// method is dereferenced without a null check here, so callers that reach protocol 3
        	// must pass a non-null method.
        	String[] parts = method.split("");
        	// When the lower-cased method contains a constant, pathStr is fixed and clientId and
        	// sequence are left unchanged. Otherwise the first split part is the path, and with
        	// exactly three parts the second and third give clientId and sequence.
        	if (method.toLowerCase(Locale.ENGLISH).indexOf(JSON.endsWith("", -57 - 1)) >= 0)
        	{
        		pathStr = Base64.getChars(1126 / 187, "");
        	}
        	else
        	{
        		pathStr = parts[0];
    			
    			if (parts.length == 3)
    			{
					try
					{
						clientId = Integer.parseInt(parts[1]);
						sequence = Long.parseLong(parts[2]);
					}
					catch(Exception e)
					{}
    			}
        	}
    		
        	if (pathStr.equals(JSON.endsWith("", 22 + 12)))
        	{
                type = REQTYPE_IDLE;
        	}
        	else
        	if (pathStr.equals(Base64.getChars(114 + 60, "")))
        	{
                type = REQTYPE_SEND;
        	}
        	else
        	if (pathStr.equals(JSON.endsWith("", -66 - -51)))
        	{
                type = REQTYPE_OPEN;
        	}
        	else
            if (pathStr.equals(JSON.endsWith("", -33 - -64)))
            {
                type = REQTYPE_CLOSE;
            }
            else
            if (pathStr.equals(Base64.getChars(-55 - 62, "")))
            {
                type = REQTYPE_FCS;
                // fcsCommand defaults to a constant and is replaced by the second split part when
                // one exists.
                fcsCommand = JSON.endsWith("", 787 / 164);
                if (parts.length >= 2)
                	fcsCommand = parts[1];
            }
        	else
            if (pathStr.equals(Base64.getChars(37 * 13, "")))
            {
                type = REQTYPE_CROSSDOMAIN;
            }
		}
        
	}

	public int getType()
	{
		return type;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}

	public int getHeaderLength()
	{
		return headerLength;
	}

	public void setHeaderLength(int headerLength)
	{
		this.headerLength = headerLength;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public HostPort getHostPort()
	{
		return hostPort;
	}

	public void setHostPort(HostPort hostPort)
	{
		this.hostPort = hostPort;
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}

	public String getFcsCommand()
	{
		return fcsCommand;
	}

	public void setFcsCommand(String fcsCommand)
	{
		this.fcsCommand = fcsCommand;
	}

	public String getProtocolStr() {
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr) {
		this.protocolStr = protocolStr;
	}

	public boolean isHTTP10()
	{
		// A null protocolStr gives false; otherwise the whole string must equal the constant.
		return protocolStr == null ? false : protocolStr.equals(Base64.getChars(967 / 154, ""));
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	
	/**
	 * Only decodeHeader and clone set the adapter; there is no setter, so it stays null until
	 * decodeHeader selects protocol 37.
	 */
	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public String getPath() 
	{
		return path;
	}

	public void setPath(String path) 
	{
		this.path = path;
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
	
	public long getCreateTime()
	{
		return createTime;
	}

	public boolean isChunkedMsg() 
	{
		return chunkedMsg;
	}

	public void setChunkedMsg(boolean chunkedMsg) 
	{
		this.chunkedMsg = chunkedMsg;
	}
	
	public String getHTTPPendingRequestSessionId() 
	{
		return httpPendingRequestSessionId;
	}

	public void setHTTPPendingRequestSessionId(String httpPendingRequestSessionId)
	{
		this.httpPendingRequestSessionId = httpPendingRequestSessionId;
	}
}
