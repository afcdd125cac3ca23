/*
 * Sends HTTP-style requests over one reusable socket to a host or proxy, retries failed attempts,
 * and returns the response bytes with the parsed status and lengths. The public write and delete
 * calls build the request head into msgBuf. The Direct methods then loop up to maxRetries times,
 * reconnecting whenever the socket is closed and calling sendRequest, which picks the blocking
 * stream path or the non-blocking channel path. Both paths grow a receive buffer and call
 * parseHeader until the header is complete and the header-plus-content byte count has arrived. A
 * failed attempt closes the socket and advances proxyIndex, so the next connect uses the next
 * resolved proxy address; msgBuf, reqPath, debugPrefix and uses are shared across calls without
 * synchronization.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class HTTPByteWriter
{
	private static final Class<HTTPByteWriter> loggerClass = HTTPByteWriter.class;
	
	/**
	 * Added to maxContentSize to size the first receive buffer; a longer response makes the read
	 * loops grow the buffer by BUFFERINCSIZE each time it fills.
	 */
	static final public int MAXHEADERSIZE = 4096;
	static final public int BUFFERINCSIZE = 1024;
	/**
	 * Milliseconds. In blocking mode this becomes the socket read timeout; in non-blocking mode it
	 * bounds how long a write may make no progress and how long one read may wait.
	 */
	static final public int READWRITETIMEOUT = 3000;
	/**
	 * Milliseconds allowed for a connect, in both the blocking connect call and the non-blocking
	 * finishConnect polling loop.
	 */
	static final public int CONNECTIONTIMEOUT = 1000;
	static final public int SENDBUFFERSIZE = 65000;
	static final public int RECEIVEBUFFERSIZE = 65000;
	/**
	 * Default number of send attempts per request, including attempts where the reconnect fails
	 * and nothing is sent.
	 */
	static final public int MAXRETRIES = 25;
	
	
	static final public String CRLF = "\r\n";
	
	public static final int HEADINDEX_STATUS = 0;
	public static final int HEADINDEX_CONTENTLENGTH = 1;
	public static final int HEADINDEX_LASTMODIFIED = 2;
	public static final int HEADINDEX_SIZE = 3;	
	
	/**
	 * Per-attempt response state filled by parseHeader and the send loops. status starts at 500,
	 * so a response whose status line cannot be parsed fails the 2xx check and is retried;
	 * keepAlive starts true, so the socket is only closed after success when a matching header
	 * clears it.
	 */
	protected class SendResult
	{
		public long contentLength = 0;
		public long headerLength = 0;
		public long contentRead = 0;
		public Date lastModified = null;
		public int status = 500;
		public boolean gotHeader = false;
		public boolean gotMessage = false;
		public byte[] buffer = null;
		public boolean keepAlive = true;
		public boolean contentRangeFound = false;
		public long contentRangeStart = 0;
		public long contentRangeStop = 0;
		
		public SendResult()
		{
		}
		
		/**
		 * Total bytes the read loops wait for; for example, a 120-byte header and a contentLength
		 * of 880 stop reading at readIndex 1000.
		 */
		public long size()
		{
			return contentLength + headerLength;
		}
	}	
	
	/**
	 * host and port go into the request head and the log context, while proxyHost and proxyPort
	 * are where the socket actually connects; the constructor makes them equal until
	 * setProxyAddress changes the proxy pair.
	 */
	protected String host = null;
	protected int port = 80;
	protected String reqPath = null;
	protected String proxyHost = null;
	protected int proxyPort = 80;
	protected FastDateFormat dateFormat = null;

	
	protected Socket socket = null;
	protected SocketChannel socketChannel = null;
	
	/**
	 * Reused for every request: getDeleteCommand and getPostMessage clear it and rebuild the head
	 * before each send.
	 */
	protected StringBuffer msgBuf = new StringBuffer();
	protected int maxRetries = MAXRETRIES;
	/**
	 * Together with uses, forces a close after this many completed requests, whether they
	 * succeeded or not, so the following request opens a fresh connection.
	 */
	protected int maxUsesBeforeReconnect = 12;
	protected int uses = 0;
	protected int readWriteTimeout = READWRITETIMEOUT;
	protected int connectionTimeout = CONNECTIONTIMEOUT;
	/**
	 * When non-null, parseHeader appends each header line with debugPrefix in front, and dumpDebug
	 * prints the list after a request fails; both Direct methods reset it to null afterwards.
	 */
	protected List<String> debugInfo = null;
	protected String debugPrefix = null;
	protected boolean requestFullURL = false;
	protected String[] parseDateFormats = null;
	protected int sendBufferSize = SENDBUFFERSIZE;
	protected int receiveBufferSize = RECEIVEBUFFERSIZE;
	protected String userAgent = null;
	
	/**
	 * Chooses the SocketChannel path in connect and sendRequest when true, and the plain Socket
	 * path when false.
	 */
	Boolean nonBlocking = false;
	Boolean debugOn = false;
	Boolean debugVerbose = false;
	Boolean debugProxy = false;
	
	/**
	 * Advanced by rotateProxy on every failure and reduced modulo the address count in
	 * resolveProxyAddress, so it may grow past the number of addresses.
	 */
	int proxyIndex = 0;
	
	public HTTPByteWriter(String host, int port, Boolean nonBlocking)
	{
		this.host = host;
		this.port = port;
		this.proxyHost = host;
		this.proxyPort = port;
		this.nonBlocking = nonBlocking;
	
        // parseDateFormats holds the single pattern that DateUtils.parseDate tries against the
        // header value that fills lastModified.
        dateFormat = FastDateFormat.getInstance(JSON.endsWith("",241), SystemUtils.defaultTimeZone, Locale.US);
        parseDateFormats = new String[1];
		parseDateFormats[0] = JSON.endsWith("",-60);
	}
	
	/**
	 * Only the fields change; the new address is resolved and used at the next connect.
	 */
	public void setProxyAddress(String proxyHost, int proxyPort)
	{
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}
	
	/**
	 * Exceptions from closing are ignored, and both fields are nulled so isOpen returns false and
	 * the next attempt reconnects.
	 */
	public void close()
	{
		try
		{
			if (socket != null)
				socket.close();
		}
		catch(Exception e)
		{}
		socket = null;
		socketChannel = null;
	}
	
	
	// Picks the address at proxyIndex in sorted order, so rotation is stable across lookups
	private final InetSocketAddress resolveProxyAddress()
	{
		// Remains null if resolution throws, which makes connect give up on this attempt.
		InetSocketAddress proxyAddr = null;
		try
		{
			InetAddress[] addrMap = InetAddress.getAllByName(proxyHost);
			String[] unSortedIps = new String[addrMap.length];
			String[] sortedIps = new String[addrMap.length];
			for(int i=0; i<addrMap.length; i++)
			{
				unSortedIps[i] = addrMap[i].getHostAddress();
				sortedIps[i] = addrMap[i].getHostAddress();
				if (debugProxy)
					WMSLoggerFactory.getLogger(loggerClass).info(Base64.getChars(77,"")+getConextPath()+Base64.getChars(107,"")+i+Base64.getChars(5,"")+sortedIps[i]);
			}
			Arrays.sort(sortedIps);
			if (debugProxy)
			{
				for(int i=0; i<sortedIps.length; i++)
					WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("",94)+getConextPath()+Base64.getChars(6,"")+i+JSON.endsWith("",-21)+sortedIps[i]);
			}
			
			// Wraps the ever-growing index; with 3 addresses, a proxyIndex of 4 becomes 1 and
			// selects the second sorted address.
			proxyIndex %= addrMap.length;
			String foundIp = sortedIps[proxyIndex];
			int index = -1;
			// Maps the chosen sorted text back to its InetAddress so the socket connects to the
			// resolved object and not a re-parsed string.
			for(int i=0; i<addrMap.length; i++)
			{
				if (unSortedIps[i].equals(foundIp))
				{
					index = i;
					break;
				}
				
			}
			// Falls back to the first unsorted address and logs an error if no match is found.
			if (index == -1)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("",4)+getConextPath()+Base64.getChars(1247,""));
				index = 0;
			}
			if (debugProxy)
				WMSLoggerFactory.getLogger(loggerClass).info(Base64.getChars(319,"")+getConextPath()+JSON.endsWith("",159)+index+Base64.getChars(1591,"")+unSortedIps[index]);
			
			proxyAddr = new InetSocketAddress(addrMap[index], proxyPort);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars(-8,"")+getConextPath()+Base64.getChars(975,""), e);
		}
		return proxyAddr;
	}
	
	/**
	 * Closing first means isOpen is false afterwards, so the retry loop reconnects, and the
	 * incremented index moves that connect to the next sorted address.
	 */
	private final void rotateProxy()
	{
		close();
		proxyIndex++;
	}
	
	/**
	 * Any existing socket is closed first, so each call starts a new connection.
	 */
	public void connect()
	{
		if (socket != null)
			close();

		if (nonBlocking)
		{
			try
			{
				// A non-blocking connect returns immediately, so completion is polled with
				// finishConnect every millisecond until connectionTimeout elapses.
				socketChannel = SocketChannel.open();
				socket = socketChannel.socket();
				socketChannel.configureBlocking(false);
				
				InetSocketAddress proxyAddr = resolveProxyAddress();
				
				// The channel is closed on a failed lookup so isOpen reports false and the
				// caller's attempt is skipped.
				if (proxyAddr == null)
				{
					close();
					return;
				}
				socketChannel.connect(proxyAddr);
				
				long tn = System.currentTimeMillis();
				while(true)
				{
					if (socketChannel.finishConnect())
						break;
					Thread.sleep(1);
					if (System.currentTimeMillis() >= tn+connectionTimeout)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("",1435)+getConextPath()+Base64.getChars(2365,"")+proxyHost+""+proxyPort+JSON.endsWith("",-48)+proxyAddr.getAddress().getHostAddress()+""+proxyPort+"");
						// On timeout the socket is closed through rotateProxy, so this attempt
						// fails and the next connect tries the next address.
						rotateProxy();
						break;
					}
				}					
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars(1431,"")+getConextPath()+JSON.endsWith("",495), e);
				close();
			}
		}
		else
		{
			try
			{
				// The options are set before connect so the buffer sizes and the read timeout are
				// in place for the first exchange; the read timeout makes a stalled read throw
				// SocketTimeoutException.
				socket = new Socket();
				socket.setKeepAlive(true);
				socket.setSendBufferSize(sendBufferSize);
				socket.setReceiveBufferSize(receiveBufferSize);
				socket.setSoTimeout(readWriteTimeout);
				InetSocketAddress proxyAddr = resolveProxyAddress();
				// If resolution fails, rotateProxy moves on to the next address and leaves the
				// socket closed.
				if (proxyAddr != null)
					socket.connect(proxyAddr, connectionTimeout);
				else
					rotateProxy();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("",15)+getConextPath()+Base64.getChars(6,""), e);
				close();
			}
		}
	}
	
	/**
	 * Both retry loops call this when the socket is closed.
	 */
	protected void reconnect()
	{
		connect();
	}
	
	/**
	 * isConnected stays true after the peer closes, so a dropped connection only shows up as end
	 * of stream or an exception in the send methods, which then close the socket.
	 */
	public boolean isOpen()
	{
		return (socket != null && socket.isConnected());
	}
	
	/**
	 * Scans the received bytes for the first CRLF CRLF and only then parses. The i+3 < readLen
	 * guard keeps all four compared bytes inside the data. If the terminator has not arrived,
	 * gotHeader stays false and the caller passes the larger buffer again later, and the scan
	 * restarts from the beginning.
	 */
	protected void parseHeader(SendResult sr, byte[] buf, int offset, int readLen, boolean getHeaderOnly)
	{
		try
		{
			for(int i = 0;i<readLen;i++)
			{
				if (buf[i+offset] == '\r' && i+3 < readLen)
				{
					if (buf[i+offset] == '\r' && buf[i+offset+1] == '\n' && buf[i+offset+2] == '\r' && buf[i+offset+3] == '\n')
					{
						sr.gotHeader = true;
						// Counts the terminator itself; a terminator starting at i=96 gives
						// headerLength 100.
						sr.headerLength = i+4;
						// Decoded with the platform default charset.
						String tmpHeader = new String(buf, offset, (int)sr.headerLength);
						// Strips leading CR and LF bytes so the status line is the first split
						// element.
						do
						{
							
							String charAt = tmpHeader.substring(0,1);
		
							if (charAt.equals("\n") || charAt.equals("\r"))
								tmpHeader = tmpHeader.substring(1);
							else
								break;
						}
						while(tmpHeader.length() != 0);
						
						// Line endings are normalized to LF before splitting, and the resulting
						// empty lines are skipped below.
						String lines[] = tmpHeader.replace(Base64.getChars(135, ""), "\n").replace("\r", "\n").split("\n");
						// Reuses the outer loop variable i; this is harmless because the break
						// after this loop ends the outer scan.
						for(i = 0;i<lines.length;i++)
						{
							if (lines[i].length() == 0)
								continue;
							
							if (debugInfo != null)
							{
								String line = debugPrefix + lines[i];
								debugInfo.add(line);
							}
							
							// The second space-separated token of the status line becomes status,
							// so "HTTP/1.1 204 No Content" gives 204; a non-numeric token leaves
							// 500.
							if (i == 0)
							{
								String parts[] = lines[i].split(" ");
								if (parts.length > 1)
								{
									try
									{
										sr.status = Integer.parseInt(parts[1]);
									}
									catch(Exception e)
									{}
								}
								continue;
							}
							
							int idx = lines[i].indexOf("");
							if (idx < 0)
								continue;
							String name = lines[i].substring(0, idx).trim();
							String val = lines[i].substring(idx+1).trim();
							// Header names are compared case-insensitively. An unparsable value
							// leaves contentLength at 0, so the read loops stop as soon as the
							// header is complete.
							if (name.equalsIgnoreCase(JSON.endsWith("",1665)))
							{
								try
								{
									sr.contentLength = Long.parseLong(val);
								}
								catch(Exception e)
								{}
							}
							else if (name.equalsIgnoreCase(JSON.endsWith("",21)))
							{
								try
								{
									sr.lastModified = DateUtils.parseDate(val, parseDateFormats);
								}
								catch(Exception e)
								{}							
							}
							else if (name.equalsIgnoreCase(JSON.endsWith("",205)))
							{
								// Strips a leading prefix when present, keeps the text before the
								// first match of one separator and splits it on another into start
								// and stop. contentRangeFound is set only when both parse as
								// numbers.
								String contentRangeBytes = val.trim();
								if (contentRangeBytes.startsWith(Base64.getChars(53, "")))
									contentRangeBytes = contentRangeBytes.substring(Base64.getChars(3, "").length());
								String parts[] = (contentRangeBytes.split(Base64.getChars(206,"")))[0].split(JSON.endsWith("",152));
								try
								{
									sr.contentRangeStart = Long.parseLong(parts[0]);
									sr.contentRangeStop = Long.parseLong(parts[1]);
									sr.contentRangeFound = true;
								}
								catch(Exception e)
								{
								}
							}
							else if (name.equalsIgnoreCase(JSON.endsWith("",4)))
							{
								try
								{
									// keepAlive stays true only if the lowercased value contains
									// the token, so this header present without it closes the
									// socket after the response.
									sr.keepAlive = (val.toLowerCase().indexOf(JSON.endsWith("",2209)) >= 0);
								}
								catch(Exception e)
								{}
							}
						}
						// Only the first header block in the buffer is parsed; bytes after it are
						// content.
						break;
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars(-72,"")+getConextPath()+Base64.getChars(15,""), e);
		}
	}
	

	/**
	 * reqPath is set first so log messages name this path.
	 */
	public HTTPByteReaderResult delete(String path)
	{
		reqPath = path;
		return deleteDirect(path);
	}
	
	/**
	 * Rebuilds msgBuf as a request head with a host line built from host and port, an optional
	 * user agent line and fixed closing lines; there is no body.
	 */
	protected void getDeleteCommand(String path)
	{
		msgBuf.setLength(0);
		
		msgBuf.append(Base64.getChars(3,"")+getRequestPath(path, host, port)+JSON.endsWith("",4)+JSON.endsWith("",5));
		msgBuf.append(Base64.getChars(123,"")+host+""+port+JSON.endsWith("",14));
		if (userAgent != null)
			msgBuf.append(JSON.endsWith("",4)+userAgent+Base64.getChars(-65,""));		
		
		msgBuf.append(JSON.endsWith("",106));
		
		msgBuf.append(Base64.getChars(19,""));
		msgBuf.append(Base64.getChars(6,""));
	}
	
	/**
	 * Retries up to maxRetries times. An attempt counts as success only when a buffer came back
	 * with a 2xx status, so non-2xx responses are retried as well. The two-argument sendRequest
	 * passes a maxContentSize of 0, so the first receive buffer holds MAXHEADERSIZE bytes.
	 */
	public HTTPByteReaderResult deleteDirect(String path)
	{
		HTTPByteReaderResult result = null;
		reqPath = path;
		getDeleteCommand(path);
		byte[] bytes = msgBuf.toString().getBytes();
		
		for(int i=0; i<maxRetries; i++)
		{
			debugPrefix = JSON.endsWith("",42)+i+JSON.endsWith("",525);
			// If reconnecting fails, the attempt is used up without sending anything.
			if (!isOpen())
				reconnect();
			if (isOpen())
			{
				SendResult sendResult = sendRequest(bytes, false);
				if (sendResult != null && sendResult.buffer != null && sendResult.status >= 200 && sendResult.status < 300)
				{
					result = new HTTPByteReaderResult();
					result.buffer = sendResult.buffer;
					result.contentLength = sendResult.contentLength;
					result.headerLength = sendResult.headerLength;
					result.status = sendResult.status;
	
				}
				if (result != null)
					break;
				
			}
		}
		if (result == null)
		{
			dumpDebug();
		}
		debugInfo = null;
		// With the default of 12, the twelfth request closes the socket and resets the counter.
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}
		return result;
	}
	
	/**
	 * The text is encoded with a named charset; if encoding throws, nothing is sent and null is
	 * returned.
	 */
	public HTTPByteReaderResult write(String verb, String path, String msg)
	{
		byte[] buf = null;
		
		try
		{
			buf = msg.getBytes(JSON.endsWith("",5));
		}
		catch(Exception e)
		{}
		
		if (buf != null)
			return write(verb, path, buf, 0, buf.length);

		return null;
	}

	/**
	 * Wraps the array slice in a one-fragment list so every write overload ends in writeDirect.
	 */
	public HTTPByteReaderResult write(String verb, String path, byte[] msgBuf, int offset, int len)
	{
		PacketFragmentList fragmentList = new PacketFragmentList();
		fragmentList.addPacketFragment(new PacketFragment(msgBuf, offset, len));
		return write(verb, path, fragmentList);
	}

	public HTTPByteReaderResult write(String verb, String path, PacketFragmentList fragmentList)
	{
		reqPath = path;
		return writeDirect(verb, path, fragmentList);
	}
		
	
	/**
	 * Writes only the head into msgBuf, with a length line taken from fragmentList.size(); the
	 * fragments themselves are sent after the head by the send methods.
	 */
	protected void getPostMessage(String verb, String path, PacketFragmentList fragmentList)
	{
		msgBuf.setLength(0);
		
		msgBuf.append(verb+" "+getRequestPath(path, host, port)+JSON.endsWith("",31)+JSON.endsWith("",2257));
		msgBuf.append(JSON.endsWith("",137) + host + "" + port + Base64.getChars(4,""));
		if (userAgent != null)
			msgBuf.append(JSON.endsWith("",122)+userAgent+JSON.endsWith("",5));
		msgBuf.append(Base64.getChars(59,""));
		msgBuf.append(JSON.endsWith("",33));
		msgBuf.append(JSON.endsWith("",63) + fragmentList.size() + Base64.getChars(101,""));
		
		msgBuf.append(Base64.getChars(3,""));
	}

	/**
	 * Same retry and uses logic as deleteDirect, but it sends the fragments after the head, logs
	 * timing when debugging, records the zero-based attempt index in retries and warns with the
	 * number of attempts left after each failure.
	 */
	public HTTPByteReaderResult writeDirect(String verb, String path, PacketFragmentList fragmentList)
	{
		long t1 = System.currentTimeMillis();
		HTTPByteReaderResult result = null;
		reqPath = path;
		
		getPostMessage(verb, path, fragmentList);
		byte[] bytes = msgBuf.toString().getBytes();
		
		for(int i=0; i<maxRetries; i++)
		{
			long t2 = System.currentTimeMillis();
			debugPrefix = Base64.getChars(-19,"")+i+JSON.endsWith("",-70);
			if (!isOpen())
				reconnect();
			if (isOpen())
			{
				// The proxy address is logged on every retry, and also on first attempts when
				// debugOn is set.
				if (debugOn || i > 0)
					WMSLoggerFactory.getLogger(loggerClass).info(Base64.getChars(4,"")+getConextPath()+JSON.endsWith("",5)+proxyHost+""+proxyPort+JSON.endsWith("",-28)+socket.getInetAddress().getHostAddress()+""+proxyPort+"");
				
				SendResult sendResult = sendRequest(bytes, fragmentList, 0, false);
				
				long t3 = System.currentTimeMillis();
				// t4 is the time for this attempt; t5 is the time since the request began.
				long t4 = t3-t2;
				long t5 = t3-t1;
				
				if (debugOn)
					WMSLoggerFactory.getLogger(loggerClass).info(Base64.getChars(4,"")+getConextPath()+JSON.endsWith("",22)+t4+Base64.getChars(517,"")+(i+1)+Base64.getChars(6,"")+t5);
				
				if (sendResult != null && sendResult.buffer != null && sendResult.status >= 200 && sendResult.status < 300)
				{
					result = new HTTPByteReaderResult();
					result.buffer = sendResult.buffer;
					result.contentLength = sendResult.contentLength;
					result.headerLength = sendResult.headerLength;
					result.status = sendResult.status;
					result.retries = i;
				}
				if (result != null)
					break;
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.getChars(671,"")+getConextPath()+JSON.endsWith("",111)+(i+1)+JSON.endsWith("",1269)+(maxRetries-(i+1))+JSON.endsWith("",-48));
			}
		}
		
		if (result == null)
		{
			dumpDebug();
		}
		
		debugInfo = null;
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}

		return result;
	}
	
	/**
	 * Adds the address and port in front of the path when requestFullURL is set; otherwise it
	 * returns the path unchanged.
	 */
	protected String getRequestPath(String path, String addr, int port)
	{
		if (requestFullURL)
		{
			path = Base64.getChars(6,"")+addr+""+port+(path.startsWith("")?path:""+path);
		}
		
		return path;
	}
	
	
	/**
	 * Builds the context string that every log message in this class includes, from host, port and
	 * reqPath, or an empty path when reqPath is null.
	 */
	protected String getConextPath()
	{
		String path = "";
		if (reqPath != null)
			path = reqPath;

		return JSON.endsWith("",5)+host+""+port+(path.startsWith("")?path:""+path);
	}
	
	/**
	 * Prints to standard output, not to the logger.
	 */
	protected void dumpDebug()
	{
		if (debugInfo == null)
			return;
		for(String s : debugInfo)
			System.out.println(s);
	}
	
	/**
	 * Sends a head with no body and no extra buffer space.
	 */
	public SendResult sendRequest(byte[] msgBuf, boolean getHeaderOnly)
	{
		
		if (nonBlocking)
			return sendRequestNonBlocked(msgBuf, (PacketFragmentList)null, 0, getHeaderOnly);	
		else
			return sendRequestBlocked(msgBuf, (PacketFragmentList)null, 0, getHeaderOnly);	
	}
	
	public SendResult sendRequest(byte[] msgBuf, PacketFragmentList fragmentList, int maxContentSize, boolean getHeaderOnly)
	{
		if (nonBlocking)
			return sendRequestNonBlocked(msgBuf, fragmentList, maxContentSize, getHeaderOnly);	
		else
			return sendRequestBlocked(msgBuf, fragmentList, maxContentSize, getHeaderOnly);	
	}
	
	/**
	 * Writes the head and then each fragment with a positive length, and then reads into one
	 * growing buffer.
	 */
	public SendResult sendRequestBlocked(byte[] msgBuf, PacketFragmentList fragmentList, int maxContentSize, boolean getHeaderOnly)
	{
		if (socket == null)
			return null;
		
		InputStream is = null;
		OutputStream os = null;
		try
		{
			os = socket.getOutputStream();
			is = socket.getInputStream();		
		}
		catch(Exception e)
		{
			return null;
		}
		
		if (os == null || is == null)
			return null;
		
		SendResult sendResult = new SendResult();
		// With maxContentSize 0, as in both Direct methods, the buffer starts at 4096 bytes.
		sendResult.buffer = new byte[maxContentSize + MAXHEADERSIZE];
		int readIndex = 0;
		
		try
		{
			os.write(msgBuf);
			if (fragmentList != null)
			{
				for (IPacketFragment fragment : fragmentList.getFragments())
				{
					if (fragment.getLen() <= 0)
						continue;
					os.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
				}
			}
			while(true)
			{
				// A full buffer grows by BUFFERINCSIZE and the received bytes are copied over, so
				// 4096 becomes 5120.
				int sz = sendResult.buffer.length - readIndex;
				if (sz <= 0)
				{
					byte[] newBuf = new byte[sendResult.buffer.length + BUFFERINCSIZE];
					System.arraycopy(sendResult.buffer, 0, newBuf, 0, sendResult.buffer.length);
					sendResult.buffer = newBuf;
					sz = sendResult.buffer.length - readIndex;
				}

				int readLen = is.read(sendResult.buffer, readIndex, sz);
				// End of stream before the response completes counts as failure.
				if (readLen == -1)
				{
					sendResult = null;
					break;
				}
				readIndex += readLen;
				
				if (!sendResult.gotHeader)
					parseHeader(sendResult, sendResult.buffer, 0, readIndex, getHeaderOnly);
				
				// Stops once the whole header plus content has arrived, or as soon as the header
				// is complete when only the header was requested.
				if (sendResult.gotHeader && (readIndex >= sendResult.size() || getHeaderOnly == true))
					break;
			}
		}
		catch(java.net.SocketException se)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(Base64.getChars(72,"")+getConextPath()+JSON.endsWith("",805)+se.getMessage());
			sendResult = null;
		}
		catch(java.net.SocketTimeoutException te)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("",1221)+getConextPath()+Base64.getChars(79,"")+te.getMessage());
			sendResult = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("",80)+getConextPath()+Base64.getChars(-26,""), e);
			sendResult = null;
		}
		
		// Failure rotates the proxy and closes the socket; a success whose header cleared
		// keepAlive only closes it, so both cases reconnect on the next request.
		if (sendResult == null)
			rotateProxy();
		else if (!sendResult.keepAlive)
			close();	
		
		return sendResult;
	}
	
	/**
	 * A write that returns 0 is retried every millisecond. ts marks when progress stopped and
	 * resets on any progress, so only a continuous stall counts. With a 3000 ms timeout, writes
	 * returning 0 from t=100 to t=3100 abort the attempt, rotate the proxy and return null.
	 */
	public SendResult sendRequestNonBlocked(byte[] msgBuf, PacketFragmentList fragmentList, int maxContentSize, boolean getHeaderOnly)
	{
		if (socketChannel == null)
			return null;
		
		SendResult sendResult = new SendResult();
		int readIndex = 0;
		long t0 = System.currentTimeMillis();
		sendResult.buffer = new byte[maxContentSize + MAXHEADERSIZE];
		try
		{
			ByteBuffer buf = ByteBuffer.wrap(msgBuf);
			int tot = 0;
			int ret = 0;
			long ts = 0;
			long tn = 0;
			long batchStart = System.currentTimeMillis();
			while(buf.hasRemaining())
			{
				ret = socketChannel.write(buf);
				tot += ret;
				if (ret == 0)
				{
					tn = System.currentTimeMillis();
					if (ts == 0)
						ts = tn;
					int sn = buf.limit();
					int sd = sn - buf.position();
					long te = tn - ts;
					if (te >= readWriteTimeout)
					{
						if (debugOn)
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.getChars(17,"")+getConextPath()+Base64.getChars(5,"")+sn+Base64.getChars(85,"")+tot+JSON.endsWith("",107)+sd+Base64.getChars(4,"")+te);
						rotateProxy();
						return null;
					}
					else
					{
						Thread.sleep(1);
					}
				}
				else
				{
					ts = 0;
				}
			}
			long batchEnd = System.currentTimeMillis();
			
			if (debugOn)
				WMSLoggerFactory.getLogger(loggerClass).info(Base64.getChars(48,"")+getConextPath()+JSON.endsWith("",130)+msgBuf.length+Base64.getChars(-29,"") + tot + Base64.getChars(10,"") + (batchEnd - batchStart));
			
			// Each fragment is written with the same stall rule, with ts reset per fragment;
			// totals and the slowest fragment time feed the debug summary.
			if (fragmentList != null)
			{
				long totSend = 0;
				long maxSendTime = 0;
				IPacketFragment fragment;
				batchStart = System.currentTimeMillis();
				long sendStart = 0;
				long sendLen = 0;
				for (Iterator iterator = fragmentList.getFragments().iterator(); iterator.hasNext(); ) 
				{
					fragment = (IPacketFragment)iterator.next();
					if (fragment.getLen() <= 0)
						continue;
					ByteBuffer f = ByteBuffer.wrap(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
					ts = 0;
					sendLen = 0;
					sendStart = System.currentTimeMillis();
			        while (f.hasRemaining())
			        {
			        	ret = socketChannel.write(f);
			        	sendLen += ret;
			        	if (ret == 0)
			        	{
							tn = System.currentTimeMillis();
							if (ts == 0)
								ts = tn;
							
			        		int sn = f.limit();
			        		int sd = sn - f.position();
			        		long te = tn - ts;
			        		if (te >= readWriteTimeout)
			        		{
								if (debugOn)
					        		WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("",625) + getConextPath() + Base64.getChars(6,"") + sn + Base64.getChars(-6,"") +sendLen+Base64.getChars(6,"")+sd+Base64.getChars(1073,"")+te);
								rotateProxy();
								return null;
			        		}
			        		else
			        		{
								Thread.sleep(1);
			        		}
			        	}
			        	else
			        	{
			        		ts = 0;
							if (debugOn && debugVerbose)
				        		WMSLoggerFactory.getLogger(loggerClass).info(Base64.getChars(819,"") + getConextPath()+JSON.endsWith("",315)+ret+Base64.getChars(-35,"") + sendLen + JSON.endsWith("",-17));
			        	}

			        }
			        totSend += sendLen;
			        long sendEnd = System.currentTimeMillis();
			        long sendLapse = sendEnd - sendStart;
			        if (sendLapse > maxSendTime)
			        	maxSendTime = sendLapse;
					if (debugOn && debugVerbose)
						WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("",6)+getConextPath()+Base64.getChars(575,"")+fragment.getLen()+JSON.endsWith("",185) + sendLen + Base64.getChars(55,"")+sendLapse);
				}
				if (debugOn)
				{
					long batchElapsed = System.currentTimeMillis()-batchStart;
					// Bytes times 8 over milliseconds gives kilobits per second, so 500000 bytes
					// in 400 ms gives 10000; -1 marks a zero elapsed time and prints as empty.
					long rate = batchElapsed == 0 ? -1 : ((totSend * 8) / (batchElapsed));
					WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("",925)+getConextPath()+JSON.endsWith("",204)+fragmentList.size()+JSON.endsWith("",55)+totSend+Base64.getChars(6,"")+batchElapsed+JSON.endsWith("", 31)+(rate == -1 ? "" : rate)+Base64.getChars(-45,"")+maxSendTime);
				}
			}
			if (sendResult != null)
			{
				while(true)
				{
					// Each pass allocates a new ByteBuffer, sized to the current buffer or 1024
					// bytes larger when it is full, copies the received bytes into it and
					// positions it at readIndex so the next read appends.
					int sz = sendResult.buffer.length - readIndex;
					int readLen = 0;
					ByteBuffer readBuf = null;
					if (sz <= 0)
					{
						readBuf = ByteBuffer.allocate(sendResult.buffer.length + BUFFERINCSIZE);
						sz = readBuf.capacity() - readIndex;
					}
					else
					{
						readBuf = ByteBuffer.allocate(sendResult.buffer.length);
					}

					readBuf.put(sendResult.buffer);
					readBuf.position(readIndex);
					long startTime = System.currentTimeMillis();
					// A non-blocking read returns 0 when nothing is available, so it polls every
					// millisecond until data, end of stream or readWriteTimeout. The timeout
					// restarts for each read, so a slow but steady response can take longer in
					// total.
					while(readLen == 0)
					{
						readLen = socketChannel.read(readBuf);
						if (System.currentTimeMillis()-startTime >= readWriteTimeout)
						{
							if (debugOn)
								WMSLoggerFactory.getLogger(loggerClass).warn(Base64.getChars(3,"") + getConextPath()+JSON.endsWith("",-62) + readIndex + Base64.getChars(6,"") + (System.currentTimeMillis()-startTime));
							sendResult = null;
							break;
						}
						Thread.sleep(1);
					}
					if (debugOn && sendResult != null)
						WMSLoggerFactory.getLogger(loggerClass).info(Base64.getChars(67,"") + getConextPath()+JSON.endsWith("",177) + readLen + Base64.getChars(4,"") + (System.currentTimeMillis()-startTime));
					if (readLen == -1)
						sendResult = null;
					
					if (sendResult == null)
						break;
					
					readIndex += readLen;
					// The backing array of the new ByteBuffer becomes the result buffer, so the
					// parsing that follows sees the appended bytes.
					sendResult.buffer = readBuf.array();
					
					if (!sendResult.gotHeader)
						parseHeader(sendResult, sendResult.buffer, 0, readIndex, getHeaderOnly);

					if (sendResult.gotHeader && (readIndex >= sendResult.size() || getHeaderOnly == true))
						break;
				}
			}
		}
        catch (SocketException se)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("",106)+getConextPath()+JSON.endsWith("",31)+JSON.endsWith("",5)+(System.currentTimeMillis()-t0)+se.getMessage());
			sendResult = null;
		}
		catch(java.net.SocketTimeoutException te)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(Base64.getChars(-62,"")+getConextPath()+JSON.endsWith("",195)+Base64.getChars(615,"")+(System.currentTimeMillis()-t0)+te.getMessage());
			sendResult = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(Base64.getChars(145,"")+getConextPath()+JSON.endsWith("",151)+(System.currentTimeMillis()-t0), e);
			sendResult = null;
		}
		
		// Same cleanup as the blocking path: failure rotates the proxy, and a success whose header
		// cleared keepAlive closes the socket.
		if (sendResult == null)
			rotateProxy();
		else if (!sendResult.keepAlive)
			close();
		
		return sendResult;
	}
	
	public int getMaxUsesBeforeReconnect()
	{
		return maxUsesBeforeReconnect;
	}

	/**
	 * A value of 1 or less closes the socket after every request, because uses reaches it on the
	 * first increment.
	 */
	public void setMaxUsesBeforeReconnect(int maxUsesBeforeReconnect)
	{
		this.maxUsesBeforeReconnect = maxUsesBeforeReconnect;
	}

	public int getMaxRetries()
	{
		return maxRetries;
	}

	/**
	 * Zero or a negative value skips the loop entirely, so the Direct methods return null without
	 * sending.
	 */
	public void setMaxRetries(int maxRetries)
	{
		this.maxRetries = maxRetries;
	}

	public int getReadWriteTimeout()
	{
		return readWriteTimeout;
	}

	/**
	 * Non-blocking loops read this field on every attempt, but a blocking socket only picks it up
	 * at its next connect, where it is applied as the read timeout.
	 */
	public void setReadWriteTimeout(int readWriteTimeout)
	{
		this.readWriteTimeout = readWriteTimeout;
	}


	public boolean isRequestFullURL()
	{
		return requestFullURL;
	}

	/**
	 * Read by getRequestPath each time a request head is built.
	 */
	public void setRequestFullURL(boolean requestFullURL)
	{
		this.requestFullURL = requestFullURL;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	/**
	 * Takes effect at the next connect.
	 */
	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getSendBufferSize()
	{
		return sendBufferSize;
	}

	/**
	 * Applied only to blocking sockets, and only when connect creates a new one.
	 */
	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	/**
	 * Applied only to blocking sockets, and only when connect creates a new one.
	 */
	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}
	
	public String getUserAgent()
	{
		return userAgent;
	}
	
	/**
	 * Null omits the user agent line from both request heads.
	 */
	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public Boolean getDebugOn()
	{
		return debugOn;
	}

	/**
	 * Turns on timing and progress logs in the send and retry loops; verbose per-fragment logs
	 * also need debugVerbose.
	 */
	public void setDebugOn(Boolean debugOn)
	{
		this.debugOn = debugOn;
	}


}
