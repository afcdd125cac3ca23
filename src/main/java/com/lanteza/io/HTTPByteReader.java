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
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

/**
 * The HTTPByteReader class provides methods to read, write and delete data on HTTP servers
 * 
 */
public class HTTPByteReader {
    private static final Class<HTTPByteReader> logClass = HTTPByteReader.class;

	public static final int MAXHEADERSIZE = 4096;
	public static final int BUFFERINCSIZE = 1024;
	public static final int TIMEOUT = 6000;
	public static final int SENDBUFFERSIZE = 65000;
	public static final int RECEIVEBUFFERSIZE = 65000;
	public static final String CRLF = "\r\n";
	
	public static final int HEADINDEX_STATUS = 0;
	public static final int HEADINDEX_CONTENTLENGTH = 1;
	public static final int HEADINDEX_LASTMODIFIED = 2;
	public static final int HEADINDEX_SIZE = 3;
	
	/**
	 * Utility class used to contain the result of a request
	 * 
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
		 * Get the total number of bytes of the response (content + header length)
		 * @return content length plus header length
		 */
        public long size()
		{
			return contentLength + headerLength;
		}
	}
	
	protected String host = null;
	protected int port = 80;
	protected String reqPath = null;
	protected String proxyHost = null;
	protected int proxyPort = 80;
	protected FastDateFormat dateFormat = null;
	protected Socket socket = null;
	protected StringBuffer msgBuf = new StringBuffer();
	protected int maxRetries = 3;
	protected int maxUsesBeforeReconnect = 12;
	protected int uses = 0;
	protected int readTimeout = TIMEOUT;
	protected int connectionTimeout = TIMEOUT;
    protected List<String> debugInfo = null;
	protected String debugPrefix = null;
	protected boolean requestFullURL = false;
	protected String[] parseDateFormats = null;
	protected int sendBufferSize = SENDBUFFERSIZE;
	protected int receiveBufferSize = RECEIVEBUFFERSIZE;
	protected String userAgent = null;
	
	/**
	 * Constructor
	 * 
	 * @param host host address
	 * @param port host port
	 */
	public HTTPByteReader(String host, int port)
	{
		this.host = host;
		this.port = port;
		proxyHost = host;
		proxyPort = port;
		dateFormat = FastDateFormat.getInstance(Base64.getChars(30+74,""),SystemUtils.defaultTimeZone,Locale.US);
		
		parseDateFormats = new String[1];
		parseDateFormats[0] = Base64.getChars(28+124,"");
	}
	
	/**
	 * Set a proxy address
	 * @param proxyHost proxy host address
	 * @param proxyPort proxy host port
	 */
	public void setProxyAddress(String proxyHost, int proxyPort)
	{
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}

	/**
	 * Close a connection to a remote host
	 */
	public void close()
	{
		try
		{
			if (socket != null)
				socket.close();
		}
		catch (Exception e) {}
		socket = null;
	}
	
	/**
	 * Connect to a remote host
	 */
	public void connect()
	{
		if (socket != null)
			close();
		try
		{
			socket = new Socket();
			socket.setKeepAlive(true);
			socket.setSendBufferSize(sendBufferSize);
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setSoTimeout(readTimeout);
			socket.connect(new InetSocketAddress(proxyHost, proxyPort), connectionTimeout);
		}
		catch (Exception e)
		{
			close();
		}
	}
	
	/**
	 * Reconnect to a remote host
	 */
	protected void reconnect()
	{
		connect();
	}
	
	/**
	 * Indicates if the connection to a remote host is opened
	 * 
	 * @return boolean returns true if connection is opened, false if open failed
	 */
	public boolean isOpen()
	{
		return (socket != null);
	}
	
	/**
	 * Read the HTTP response header
	 * 
	 * @param sendResult the data structure containing the result of a request
	 * @param buf the buffer containing the response header
	 * @param offset the position in the buffer to start reading from
	 * @param size the number of bytes available in the buffer
	 * @param headerOnly true if header only (used with head operation)
	 */
	protected void parseHeader(SendResult sendResult, byte buf[], int offset, int size, boolean headerOnly)
	{
		try
		{
			for(int i=0;i<size;i++)
			{
				// CR LF CR LF marks the end of the header
				if (buf[i+offset] == 13)
				{
					if (	i+3 < size &&
							buf[i+offset] == 13 && buf[i+offset+1] == 10 && 
							buf[i+offset+2] == 13 && buf[i+offset+3] == 10
						)
					{
						sendResult.gotHeader = true;
						sendResult.headerLength = i+4;
						String headerString = new String(buf,offset,(int)sendResult.headerLength);
						do
						{
							String splitChar = headerString.substring(0,1);
							if (splitChar.equals("\n") || splitChar.equals("\r"))
								headerString = headerString.substring(1);
							else
								break;
							
						} while(headerString.length() != 0);
							
						headerString = headerString.replace(Base64.getChars(37 * 37,""), "\n");
						headerString = headerString.replace("\r", "\n");
						String headers[] = headerString.split("\n");
						for(i = 0; i < headers.length; i++)
						{
							if (headers[i].length() == 0)
								continue;
							if (debugInfo != null)
							{
								String debugStr = debugPrefix + headers[i];
								debugInfo.add(debugStr);
							}
							if (i == 0)
							{
								String headerLine[] = headers[i].split(" ");
								if (headerLine.length > 1)
								{
									try
									{
										sendResult.status = Integer.parseInt(headerLine[1]);
									}
									catch(Exception e) {}
								}
							}
							else
							{
								int p = headers[i].indexOf("");
								if (p >= 0)
								{
									String name = headers[i].substring(0,p);
									name = name.trim();
									String value = headers[i].substring(p+1);
									value = value.trim();
									if (name.equalsIgnoreCase(Base64.getChars(13*63,"")))
									{
										try
										{
											sendResult.contentLength = Long.parseLong(value);
										}
										catch(Exception e) {}
									}
									else if (name.equalsIgnoreCase(Base64.getChars(-12-42,"")))
									{
										try
										{
											sendResult.lastModified = DateUtils.parseDate(value,parseDateFormats);
										}
										catch(Exception e) {}
									}
									else if (name.equalsIgnoreCase(Base64.getChars(43*3,"")))
									{
										value = value.trim();
										if (value.startsWith(Base64.getChars(5*53,"")))
										{
											value = value.substring(Base64.getChars(50+23,"").length());
										}
										String range[] = value.split(JSON.endsWith("",24+112));
										String fields[] = range[0].split(Base64.getChars(68+77,""));
										try
										{
											sendResult.contentRangeStart = Long.parseLong(fields[0]);
											sendResult.contentRangeStop = Long.parseLong(fields[1]);
											sendResult.contentRangeFound = true;
										}
										catch(Exception e) {}
									}
								}
							}
						}
						break;
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("",63-28)+getConextPath()+JSON.endsWith("",92-11),e);
		}
	}
	
	/**
	 * Reads content from a remote HTTP host
	 * 
	 * @param fileName the content path requested
	 * @param offset the first byte to read
	 * @param size the number of bytes to read
	 * @return read result
	 */
	public HTTPByteReaderResult read(String fileName, long offset, int size)
	{	
		reqPath = fileName;
		return readDirect(fileName, offset, size);
	}
	
	/**
	 * Deletes content on a remote HTTP host
	 * 
	 * @param fileName the content path requested
	 * @return delete result
	 */
	public HTTPByteReaderResult delete(String fileName)
	{	
		reqPath = fileName;
		return deleteDirect(fileName);
	}

	/**
	 * Constructs an HTTP Request
	 * 
	 * @param fileName the content path requested
	 */
	protected void getDeleteCommand(String fileName)
	{
		msgBuf.setLength(0);
		msgBuf.append(Base64.getChars(106-74,"")+getRequestPath(fileName,host,port)+JSON.endsWith("",27*55)+JSON.endsWith("",47*21));
		msgBuf.append(JSON.endsWith("",21*27)+host+""+port+JSON.endsWith("",-27+107));
		if (userAgent != null)
			msgBuf.append(JSON.endsWith("",1335/191)+userAgent+JSON.endsWith("",490/146));
		msgBuf.append(JSON.endsWith("",25*27));
		msgBuf.append(JSON.endsWith("",16+52));
		msgBuf.append(JSON.endsWith("",43*17));
	}
	
	/**
	 * Constructs an HTTP request and deletes content on a remote HTTP host
	 * 
	 * @param fileName the content path requested
	 * @return delete result
	 */
	public HTTPByteReaderResult deleteDirect(String fileName)
	{	
		SendResult sendResult = null;
		HTTPByteReaderResult readerResult = null;
		
		reqPath = fileName;
		
		getDeleteCommand(fileName);

		byte command[] = msgBuf.toString().getBytes();
		
		for(int i=0;i<maxRetries;i++)
		{
			debugPrefix = Base64.getChars(885 / 167, "") + i + JSON.endsWith("",-18-(-47));

			if (!isOpen())
				reconnect();
			if (!isOpen())
				continue;
			
			sendResult = sendRequest(command,null,0,false);
			
			if (	sendResult != null &&
					sendResult.buffer != null &&
					sendResult.status >= 200 && sendResult.status < 300
				)
			{
				readerResult = new HTTPByteReaderResult();
				readerResult.buffer = sendResult.buffer;
				readerResult.contentLength = sendResult.contentLength;
				readerResult.headerLength = sendResult.headerLength;
				readerResult.status = sendResult.status;
			}
			if (readerResult != null)
				break;
		}
	
		if (readerResult == null)
			dumpDebug();
		
		debugInfo = null;

		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}
		return readerResult;
	}

	/**
	 * Constructs an HTTP request and writes content to a remote host
	 * 
	 * @param fileName the content path requested
	 * @param text content to write
	 * @return write result
	 */
	public HTTPByteReaderResult write(String fileName, String text)
	{
		byte data[] = null;
		try
		{
			data = text.getBytes(Base64.getChars(185/50,""));
		}
		catch(Exception e) {}
		
		if (data != null)
			return write(fileName, data, 0, data.length);
		return null;
	}

	/**
	 * Constructs an HTTP request and writes content to a remote host
	 * 
	 * @param fileName the content path requested
	 * @param data content to write
	 * @param offset the position to read data from
	 * @param size the number bytes to read
	 * @return write result
	 */
	public HTTPByteReaderResult write(String fileName, byte data[], int offset, int size)
	{
		PacketFragmentList packetFragmentList = new PacketFragmentList();
		packetFragmentList.addPacketFragment(new PacketFragment(data,offset,size));
		return write(fileName,packetFragmentList);
	}
	
	/**
	 * Constructs an HTTP request and writes content to a remote host
	 * 
	 * @param fileName the content path requested
	 * @param packetFragmentList container of data
	 * @return write result
	 */
	public HTTPByteReaderResult write(String fileName, PacketFragmentList packetFragmentList)
	{
		reqPath = fileName;
		return writeDirect(fileName,packetFragmentList);
	}
	
	/**
	 * Constructs the HTTP Request header for a write
	 * 
	 * @param fileName the content path requested
	 * @param packetFragmentList container of data
	 */
	protected void getPostCommand(String fileName, PacketFragmentList packetFragmentList)
	{
		msgBuf.setLength(0);
		msgBuf.append(JSON.endsWith("",59-(-47))+getRequestPath(fileName,host,port)+Base64.getChars(59*13,"")+JSON.endsWith("",-13+73));
		msgBuf.append(Base64.getChars(6-52,"")+host+""+port+JSON.endsWith("",-11-(-48)));
		if (userAgent != null)
			msgBuf.append(JSON.endsWith("",60+32)+userAgent+Base64.getChars(1318/234,""));
		msgBuf.append(JSON.endsWith("",59*3));
		msgBuf.append(JSON.endsWith("",412/81));
		msgBuf.append(JSON.endsWith("",687/227)+packetFragmentList.size()+JSON.endsWith("",27*37));
		msgBuf.append(Base64.getChars(63*51,""));		
	}
	
	/**
	 * Constructs and sends an HTTP Request that writes content
	 * @param fileName the content path requested
	 * @param packetFragmentList container of data
	 * @return write result
	 */
	public HTTPByteReaderResult writeDirect(String fileName, PacketFragmentList packetFragmentList)
	{
		SendResult sendResult = null;
		HTTPByteReaderResult readerResult = null;
		
		reqPath = fileName;
		
		getPostCommand(fileName,packetFragmentList);

		byte command[] = msgBuf.toString().getBytes();
		
		for(int i=0;i<maxRetries;i++)
		{
			debugPrefix = JSON.endsWith("",19*25) + i + JSON.endsWith("",29-3);
			
			if (!isOpen())
				reconnect();
			if (!isOpen())
				continue;
			
			sendResult = sendRequest(command,packetFragmentList,0,false);
			
			if (	sendResult != null &&
					sendResult.buffer != null &&
					sendResult.status >= 200 && sendResult.status < 300
				)
			{
				readerResult = new HTTPByteReaderResult();
				readerResult.buffer = sendResult.buffer;
				readerResult.contentLength = sendResult.contentLength;
				readerResult.headerLength = sendResult.headerLength;
				readerResult.status = sendResult.status;
			}
			if (readerResult != null)
				break;
			
			WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("",-18-(-6))+getConextPath()+JSON.endsWith("",1057/221)+(i+1)+JSON.endsWith("",35*39)+(maxRetries-(i+1))+JSON.endsWith("",1295/189));

		}
	
		if (readerResult == null)
			dumpDebug();
		
		debugInfo = null;
		
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}
		return readerResult;
	}

	/**
	 * Helper function for formatting an HTTP Request
	 * 	
	 * @param requestPath the HTTP request path
	 * @param host the HTTP host
	 * @param port the HTTP host port
	 * @return request path
	 */
	protected String getRequestPath(String requestPath, String host, int port)
	{
		if (requestFullURL)
		{
			requestPath = JSON.endsWith("",38+98)+host+""+port+(requestPath.startsWith("") ? requestPath : ""+requestPath);
		}
	    
		return requestPath;
	}
	
	protected String getConextPath()
	{
		String requestPath = "";
		if (reqPath != null)
			requestPath = reqPath;
		requestPath = JSON.endsWith("",3*43)+host+""+port+(requestPath.startsWith("") ? requestPath : ""+requestPath);
		return requestPath;
	}
	
	/**
	 * Constructs the HTTP Request header for a head request
	 * 
	 * @param fileName the content path requested
	 */
	protected void getHeadCommand(String fileName)
	{
		msgBuf.setLength(0);
		msgBuf.append(JSON.endsWith("",47-(-48))+getRequestPath(fileName,host,port)+Base64.getChars(7-36,"")+JSON.endsWith("",9-(-19)));		
		msgBuf.append(JSON.endsWith("",24-45)+host+""+port+Base64.getChars(55*15,""));
		if (userAgent != null)
			msgBuf.append(JSON.endsWith("",7*5)+userAgent+JSON.endsWith("",545/127));
		msgBuf.append(JSON.endsWith("",7-(-19)));
		msgBuf.append(Base64.getChars(-48-(-42),""));
		msgBuf.append(Base64.getChars(265/71,""));
	}

	/**
	 * Constructs and sends a head request
	 * @param fileName the content path requested
	 * @return header result
	 */
	public long[] head(String fileName)
	{
		SendResult sendResult = null;
		long headers[] = null;
		
		reqPath = fileName;
		
		getHeadCommand(fileName);
		
		byte command[] = msgBuf.toString().getBytes();

		for(int i=0;i<maxRetries;i++)
		{
			if (!isOpen())
				reconnect();
			if (!isOpen())
				continue;
			sendResult = sendRequest(command,true);
			if (sendResult == null)
				continue;
			headers = new long[3];
			headers[HEADINDEX_STATUS] = sendResult.status;
			headers[HEADINDEX_CONTENTLENGTH] = sendResult.contentLength;
			headers[HEADINDEX_LASTMODIFIED] = sendResult.lastModified != null ? sendResult.lastModified.getTime() : 0;
			break;
		}

		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}
		return headers;
	}

	/**
	 * Constructs the HTTP Request header for reading a byte range
	 * 
	 * @param fileName the content path requested
	 * @param offset the first byte to request
	 * @param size the number of bytes to request
	 */
	protected void getGetCommand(String fileName, long offset, int size)
	{
		long start = offset;
		long end = (offset + size) - 1;

		msgBuf.setLength(0);
		msgBuf.append(Base64.getChars(46-(-57),"")+getRequestPath(fileName,host,port)+JSON.endsWith("",33*13)+JSON.endsWith("",69-11));
		msgBuf.append(JSON.endsWith("",-45-(-30))+host+""+port+JSON.endsWith("",1045/151));
		if (userAgent != null)
			msgBuf.append(JSON.endsWith("",61+75)+userAgent+JSON.endsWith("",1257/246));
		msgBuf.append(Base64.getChars(-12-(-4),"")+start+""+end+JSON.endsWith("",811/146));
		msgBuf.append(JSON.endsWith("",373/64));
		msgBuf.append(Base64.getChars(760/109,""));
		msgBuf.append(JSON.endsWith("",29*37));
	}

	/**
	 * Constructs and sends an HTTP Request that reads a byte range
	 * 
	 * @param fileName the content path requested
	 * @param offset the first byte to request
	 * @param size the number of bytes to request
	 * @return read result
	 */
	public HTTPByteReaderResult readDirect(String fileName, long offset, int size)
	{
		SendResult sendResult = null;
		HTTPByteReaderResult readerResult = null;
		
		reqPath = fileName;
		
		long start = offset;
		long end = (offset + size) - 1;

		getGetCommand(fileName,offset,size);
		
		byte command[] = msgBuf.toString().getBytes();

		for(int i=0;i<maxRetries;i++)
		{
			debugPrefix = Base64.getChars(42-37,"")+i+JSON.endsWith("",-2-(-13)) ;

			if (!isOpen())
				reconnect();
			if (!isOpen())
				continue;
			
			sendResult = sendRequest(command,size,false);
			
			if (	sendResult != null &&
					sendResult.buffer != null &&
					sendResult.status >= 200 && sendResult.status < 300 &&
					sendResult.contentLength == size
				)
			{
				if (sendResult.contentRangeFound && sendResult.contentRangeStart != start)
					WMSLoggerFactory.getLogger(logClass).debug(Base64.getChars(17*11,"")+sendResult.contentRangeStart+""+start);
				else if (sendResult.contentRangeFound && sendResult.contentRangeStop != end)
					WMSLoggerFactory.getLogger(logClass).debug(JSON.endsWith("",51*27)+sendResult.contentRangeStop+""+end);
				else
				{
					readerResult = new HTTPByteReaderResult();
					readerResult.buffer = sendResult.buffer;
					readerResult.contentLength = sendResult.contentLength;
					readerResult.headerLength = sendResult.headerLength;
				}
			}
			if (readerResult != null)
				break;
		}
	
		if (readerResult == null)
			dumpDebug();
		
		debugInfo = null;

		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}
		return readerResult;
	}

	/**
	 * Dump HTTP response header to system out
	 */
	protected void dumpDebug()
	{
		if (debugInfo == null)
			return;
		for(String s : debugInfo)
		{
			System.out.println(s);
		}
		
	}

	/**
	 * The main method for sending an HTTP request
	 * 
	 * @param command HTTP Request header
	 * @param headerOnly true if header only (used with head operation)
	 * @return result of send operation, or null on failure
	 */
	public SendResult sendRequest(byte command[],boolean headerOnly)
	{
		return(sendRequest(command,null,0,headerOnly));
	}

	/**
	 * The main method for sending an HTTP request
	 * 
	 * @param command HTTP Request header
	 * @param contentLength expected content length, used to size the receive buffer
	 * @param headerOnly true if header only (used with head operation)
	 * @return result of send operation
	 */
	public SendResult sendRequest(byte command[],int contentLength,boolean headerOnly)
	{
		return(sendRequest(command,null,contentLength,headerOnly));
	}

	/**
	 * The main method for sending an HTTP request
	 * 
	 * @param command HTTP Request header
	 * @param packetFragmentList data sent after the header, or null
	 * @param contentLength expected content length, used to size the receive buffer
	 * @param headerOnly true if header only (used with head operation)
	 * @return result of send operation
	 */
	public SendResult sendRequest(byte command[],PacketFragmentList packetFragmentList,int contentLength,boolean headerOnly)
	{
		if (socket == null)
			return null;
		
		SendResult sendResult = null;
		
		OutputStream out = null;
        InputStream in = null;
		try
		{
			out = socket.getOutputStream();
			in = socket.getInputStream();
		}
		catch(Exception e)
		{
			return null;
		}
		if (out == null || in == null)
			return null;

		sendResult = new SendResult();
		
		int bufSize = MAXHEADERSIZE + contentLength;
		sendResult.buffer = new byte[bufSize];
		try
		{
			out.write(command);

			if (packetFragmentList != null)
			{
				for(IPacketFragment f : packetFragmentList.getFragments())
				{
					if (f.getLen() <= 0)
						continue;
					out.write(f.getBuffer(),f.getOffset(),f.getLen());
				}
			}
			
			int i = 0;
			do
			{	
				int readLen = sendResult.buffer.length-i;
				if (readLen <= 0)
				{
					byte buf[] = new byte[sendResult.buffer.length + BUFFERINCSIZE];
					System.arraycopy(sendResult.buffer,0,buf,0,sendResult.buffer.length);
					sendResult.buffer = buf;
					readLen = sendResult.buffer.length-i;
				}
				int bytesRead = in.read(sendResult.buffer,i,readLen);
				if (bytesRead == -1)
				{
					sendResult = null;
					break;
				}
				i += bytesRead;
				
				if (!sendResult.gotHeader)
					parseHeader(sendResult,sendResult.buffer,0,i,headerOnly);
				if (sendResult.gotHeader)
				{
					if (i >= sendResult.size())
						break;
					if (headerOnly)
						break;
				}
					
			}while(true);
		}
		catch(SocketException e)
		{
			WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("",122+72)+getConextPath()+JSON.endsWith("",35*61)+e.getMessage());
			sendResult = null;
		}
		catch(SocketTimeoutException e)
		{
			WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("",7*25)+getConextPath()+JSON.endsWith("",31*43)+e.getMessage());
			sendResult = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("",221/68)+getConextPath()+JSON.endsWith("",587/129),e);
			sendResult = null;
		}
		if (sendResult == null)
			close();
		else if (!sendResult.keepAlive)
		{
			close();
		}
		return sendResult;
	}
	
	/**
	 * Get the number of times this connector is used before closing the connection
	 *
	 * @return maxUsesBeforeReconnect
	 */
	public int getMaxUsesBeforeReconnect()
	{
		return maxUsesBeforeReconnect;
	}

	/**
	 * Set the number of times this connector is used before closing the connection
	 *
	 * @param maxUsesBeforeReconnect the number of uses before the connection is closed
	 */
	public void setMaxUsesBeforeReconnect(int maxUsesBeforeReconnect)
	{
		this.maxUsesBeforeReconnect = maxUsesBeforeReconnect;
	}
	
	/**
	 * Get the max number of attempts for a request.
	 *
	 * @return maxRetries
	 */
	public int getMaxRetries()
	{
		return maxRetries;
	}
	
	/**
	 * Set the max number of attempts for a request.
	 *
	 * @param maxRetries the max number of attempts
	 */
	public void setMaxRetries(int maxRetries)
	{
		this.maxRetries = maxRetries;
	}
	
	/**
	 * Get the socket read timeout in milliseconds
	 *
	 * @return readTimeout
	 */
	public int getReadTimeout()
	{
		return readTimeout;
	}

	/**
	 * Set the socket read timeout in milliseconds
	 *
	 * @param readTimeout the read timeout 
	 */
	public void setReadTimeout(int readTimeout)
	{
		this.readTimeout = readTimeout;
	}

	public boolean isRequestFullURL()
	{
		return requestFullURL;
	}

	public void setRequestFullURL(boolean requestFullURL)
	{
		this.requestFullURL = requestFullURL;
	}

	/**
	 * Get the socket connection timeout
	 * @return connectionTimeout
	 */
	public int getConnectionTimeout() 
	{
		return connectionTimeout;
	}

	/**
	 * Set the socket connection timeout
	 * @param connectionTimeout the connection timeout 
	 */
	public void setConnectionTimeout(int connectionTimeout) 
	{
		this.connectionTimeout = connectionTimeout;
	}

	/**
	 * Get the send buffer size
	 * @return sendBufferSize the size of the send buffer
	 */
	public int getSendBufferSize() 
	{
		return sendBufferSize;
	}

	/**
	 * Set the buffer size for outgoing message data
	 * @param sendBufferSize the size of the send buffer
	 */
	public void setSendBufferSize(int sendBufferSize) 
	{
		this.sendBufferSize = sendBufferSize;
	}

	/**
	 * Get the receive buffer size
	 * @return receiveBufferSize the size of the receive buffer
	 */
	public int getReceiveBufferSize() 
	{
		return receiveBufferSize;
	}

	/**
	 * Set the buffer size for incoming message data
	 * @param receiveBufferSize the size of the receive buffer
	 */
	public void setReceiveBufferSize(int receiveBufferSize) 
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public String getUserAgent() 
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent) 
	{
		this.userAgent = userAgent;
	}
}
