/*
 * Gives seek-and-read access to a file served over HTTP through one kept-open socket. open parses
 * the URL, connects, sends a first request and keeps the content length and last-modified date
 * from it. Each read then sends a ranged request for len bytes from filePointer and copies the
 * body that follows the header. sendRequest writes the request and fills a byte buffer until
 * parseHeader has found the end of the header and enough data has arrived; parseHeader records the
 * status, length and header size in a SendResult. filePointer, the socket streams and
 * lastModifiedDate are instance state shared by every call.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class HTTPRandomAccessFile
{
	/**
	 * Result of one request; status starts at 500, so a response without a parsable status line
	 * fails the check in open, and size gives header plus body bytes, the amount sendRequest waits
	 * for.
	 */
	class SendResult
	{
		public long contentLength = 0;
		public long headerLength = 0;
		public long contentRead = 0;
		public int status = 500;
		public boolean gotHeader = false;
		public boolean gotMessage = false;
	
		public SendResult()
		{
			super();		
		}
		
		public long size()
		{
			return contentLength+headerLength;
		}
	}
	
	/**
	 * Bytes kept for the response header on top of the body in read; it is also the size of the
	 * whole buffer for the first request.
	 */
	public static final int MAXHEADERSIZE = 2048;
	public static final int TIMEOUT = 4000;
	public static final String CRLF = "\r\n";
	
	private String host = null;
	private int port = 80;
	private String path = "";
	private Socket socket = null;
	private InputStream input = null;
	private OutputStream output = null;
	private long contentLength = 0;
	private Date lastModifiedDate = null;
	private StringBuffer requestBuffer = new StringBuffer();
	private FastDateFormat dateFormat = null;
	private long filePointer = 0;
	private InetSocketAddress address = null;
	private boolean doReconnect = false;
	protected String[] parseDateFormats = null;
	
	public HTTPRandomAccessFile()
	{
		super();

		dateFormat = FastDateFormat.getInstance(JSON.endsWith("", 51 * 5), SystemUtils.defaultTimeZone, Locale.US);
		parseDateFormats = new String[1];
		parseDateFormats[0] = JSON.endsWith("", 39 * 41);
	}

	public void open(String url) throws IOException
	{
		System.out.println(Base64.getChars(180 / 60, "")+url);
		URL reqURL = new URL(url);
		this.host = reqURL.getHost();
		// The port stays 80 unless the URL names one, and the path stays empty when the URL has
		// none.
		if (reqURL.getPort() > 0)
			this.port = reqURL.getPort();
		if (reqURL.getPath() != null)
			this.path = reqURL.getPath();
		
		address = new InetSocketAddress(host,port);
		
		openSocket();
				
		requestBuffer.setLength(0);
		requestBuffer.append(JSON.endsWith("", 29 * 15) + path + Base64.getChars(21 * 35, "") + JSON.endsWith("", 10 - -4));
		requestBuffer.append(Base64.getChars(45 * 17, "") + host + JSON.endsWith("", 13 * 13));
		requestBuffer.append(Base64.getChars(4 + 40, ""));
		requestBuffer.append(JSON.endsWith("", 1238 / 197));
		requestBuffer.append(JSON.endsWith("", 356 / 88));

		// parseDate true makes sendRequest stop as soon as the header is parsed, and it lets the
		// last-modified field be stored.
		SendResult sendResult = sendRequest(requestBuffer.toString().getBytes(), true);
		if (sendResult.status == 404)
		{
			throw new IOException(Base64.getChars(-31 - -62, "") + sendResult.status + JSON.endsWith("", 66 - 49) + url);			
		}
		else if (sendResult.status >= 300)
		{
			throw new IOException(JSON.endsWith("", 33 - 62) + sendResult.status + Base64.getChars(14 + 49, "") + url);			
		}
		// The length comes from this first response and is the value length returns.
		contentLength = sendResult.contentLength;
	}
	
	public void close()
	{
		closeSocket();
	}
	
	/**
	 * Close errors are ignored; socket is cleared only when close does not throw.
	 */
	private final void closeSocket()
	{
		try {
			if (socket != null)
				socket.close();
			socket = null;
		}
		catch(Exception e) {}
	}

	private final void openSocket() throws IOException
	{
		System.out.println(JSON.endsWith("", -22 - -61) + address);
		// Any earlier socket is closed first, so calling this again replaces the connection.
		closeSocket();
		
		socket = new Socket();
		try {
			socket.setKeepAlive(true);
			// The send buffer is at least 8192 bytes; the receive buffer is sized for a header
			// plus two 65536-byte blocks.
			socket.setSendBufferSize(Math.max(8192, MAXHEADERSIZE));
			socket.setReceiveBufferSize(MAXHEADERSIZE + 65536 + 65536);
			socket.connect(address);
			input = socket.getInputStream();
			output = socket.getOutputStream();
		} catch (IOException ioe) {
			throw ioe;
		}

	}
	
	/**
	 * Errors are swallowed, so the caller gets no signal that the connection was not renewed.
	 */
	private final void reconnect()
	{
		try
		{
			openSocket();
		}
		catch(Exception e) {}				
	}
	
	private final void parseHeader(SendResult sendResult, byte[] buf, int pos, int len, boolean parseDate)
	{
		try
		{
			for(int i=0;i<len;i++)
			{
				if (buf[i+pos] == '\r')
				{
					// A CR in the last three bytes is skipped; sendRequest calls again from offset
					// 0 with more bytes, so a terminator split across reads is found on a later
					// pass.
					if (i+3 >= len)
						continue;
					
					if((buf[i+pos] == '\r' && buf[i+pos+1] == '\n' && buf[i+pos+2] == '\r' && buf[i+pos+3] == '\n'))
					{
						sendResult.gotHeader = true;
						// headerLength counts the four terminating bytes: a terminator starting at
						// index 120 gives 124, where the body begins.
						sendResult.headerLength = i + 4;
						
						String headerStr = new String(buf,pos,(int)sendResult.headerLength);
						
						// Strips leading CR and LF characters before the header is split into
						// lines.
						do {
							String sub = headerStr.substring(0, 1);
							if (sub.equals("\n") || sub.equals("\r"))
								headerStr = headerStr.substring(1);
							else
								break;
						} while (headerStr.length() != 0);
						
						// Each header field consists of a name followed by a colon and the field value; field names are case-insensitive.

						headerStr = headerStr.replace(JSON.endsWith("", 14 - -23),"\n");
						headerStr = headerStr.replace("\r","\n");
						String headerLines[] = headerStr.split("\n");
						
						for(int j=0;j<headerLines.length;j++)
						{
							if (headerLines[j].length() == 0)
								continue;

							if (j == 0)
							{
			            		// status: HTTP/1.0 200 OK 
								String htpvLine[] = headerLines[j].split(" ");
								// The status is the second space-separated token of the first
								// line; a non-numeric value keeps the previous status.
								if (htpvLine.length > 1)
								{
									try {
										sendResult.status = Integer.parseInt(htpvLine[1]);
									}
									catch(Exception e) {}													
								}
							}
							else
							{
			            		int posColon = headerLines[j].indexOf("");
			            		if (posColon >= 0)
			            		{
			            			String fieldName = headerLines[j].substring(0, posColon).trim();
			            			String fieldValue = headerLines[j].substring(posColon+1).trim();
			            			
									// Field names match regardless of case; an unparsable length
									// keeps the prior value, which is 0 on a new result.
									if (fieldName.equalsIgnoreCase(Base64.getChars(976 / 210, "")))
									{
										try {
											sendResult.contentLength = Long.parseLong(fieldValue);
										}
										catch(Exception e) {}
									}
									else if (parseDate && fieldName.equalsIgnoreCase(Base64.getChars(1 - 29, "")))
									{
										try {
											// The date is parsed only when parseDate is set, and
											// it is stored on the instance rather than in the
											// result; a parse failure leaves the previous date.
											lastModifiedDate = DateUtils.parseDate(fieldValue, parseDateFormats);
										}
										catch(Exception e) {}
									}
			            		}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			System.out.println(Base64.getChars(492 / 113, "")+e.toString());							
		}
	}

	public long read(byte[] buf)
	{
		return read(buf, 0, buf.length);
	}

	public long read(byte[] buf, int pos, int len)
	{
		// Leaves room for the header ahead of the body; readDirect writes from offset 0, so pos
		// applies only when copying into buf.
		byte[] readBuf = new byte[len+MAXHEADERSIZE];
		long readResult[] = readDirect(readBuf,0,len);
		long readLen = readResult[1];
		if (readLen > len)
			readLen = len;
		// readResult holds the header length and then the body length; the copy is clamped to len
		// and to the bytes after the header, so len 1000 with a 2100-byte header in a 3048-byte
		// buffer gives 948.
		if (readResult[0] < 0 || readResult[0] > readBuf.length)
			readLen = 0;
		else if (readLen > readBuf.length - readResult[0])
			readLen = readBuf.length - readResult[0];
		if (readLen > 0)
			System.arraycopy(readBuf, (int)readResult[0], buf,pos, (int)readLen);
		// A failed request leaves readResult at zeros, so 0 is returned.
		return readLen;		
	}
	
	public long[] readDirect(byte[] buf, int pos, int len)
	{
		long readResult[] = new long[2];  
		
		try
		{
			if (doReconnect)
				reconnect();
			
			requestBuffer.setLength(0);
			requestBuffer.append(JSON.endsWith("", 16 + 50) + path + Base64.getChars(5 - 17, "") + JSON.endsWith("", -55 - -28));
			requestBuffer.append(Base64.getChars(35 * 61, "") + host + JSON.endsWith("", 16 - -63));
			// The range is inclusive: filePointer 4096 with len 1024 requests bytes 4096 through
			// 5119.
			requestBuffer.append(Base64.getChars(51 - -3, "") + filePointer + "" + (filePointer + len -1) + Base64.getChars(35 * 61, ""));
			requestBuffer.append(JSON.endsWith("", 67 - 7));
			
			// The whole buffer is filled unless the response completes first, so buf must hold
			// both the header and the body.
			SendResult sendResult = sendRequest(requestBuffer.toString().getBytes(), buf, pos, len, false);
		
			readResult[0] = sendResult.headerLength;
			readResult[1] = sendResult.contentLength;
		
			long readLen = readResult[1];
			if (readLen > len)
				readLen = len;
			
			// filePointer advances by the reported body length, capped at len; an exception before
			// this point leaves it unchanged.
			filePointer += readLen;
		}
		catch(Exception e)
		{
			System.out.println(JSON.endsWith("", 107 + 18)+e.toString());							
		}
		
		return readResult;		        				            			
	}
	
	public SendResult sendRequest(byte[] requestBytes, boolean parseDate)
	{
		// Uses a header-sized buffer; open calls it with parseDate true.
		return sendRequest(requestBytes, new byte[MAXHEADERSIZE], 0, 0, parseDate);
	}

	public SendResult sendRequest(byte[] requestBytes, byte[] buf, int pos, int len, boolean parseDate)
	{
		SendResult sendResult = new SendResult();
		
		try
		{
			output.write(requestBytes);	
	
			int reqSize = 0;
			int gotSize = 0;
			
			for(;;)
			{
				reqSize = buf.length - gotSize;
				// A full buffer ends the loop even if the response is longer.
				if (reqSize == 0)
				{
					break;
				}
				int readLen = input.read(buf, gotSize, reqSize);
				
				if (readLen == -1)
				{
					continue;
				}
				
				gotSize += readLen;
				
				if (!sendResult.gotHeader)
				{
					parseHeader(sendResult, buf, 0, gotSize, parseDate);
				}
				
				if (sendResult.gotHeader)
				{
					// Stops once header plus body fit in what was read, or right after the header
					// when parseDate is set.
					if (gotSize >= sendResult.size() || parseDate)
						break;
				}
			}
		}
		catch(Exception e)
		{
			// Errors are only logged, and the partly filled result is returned.
			System.out.println(JSON.endsWith("", 33 + 36)+e.toString());							
		}

		return sendResult;
	}	
	
	public long getFilePointer()
	{
		return this.filePointer;
	}
	
	public void seek(long pos)
	{
		// Only moves the pointer; the next read requests its range from here.
		this.filePointer = pos;
	}
	
	public long lastModified()
	{
		// Returns 0 when no date was parsed.
		return (lastModifiedDate != null) ? lastModifiedDate.getTime() : 0;
	}

	public long length()
	{
		return this.contentLength;
	}

	public boolean isDoReconnect()
	{
		return this.doReconnect;
	}
	
	public void setDoReconnect(boolean doReconnect)
	{
		this.doReconnect = doReconnect;
	}
}
