/*
 * Fetches byte ranges and header-only responses for a path over one reused socket, building each
 * request text by hand in msgBuf and parsing the raw response bytes itself. Callers set the
 * destination and proxy addresses and call init before read or head; init loads options from
 * properties and, when both credentials are present, prepares a Mac so the S3 request builders add
 * a signed line. head and readDirect build a request once, then try up to maxRetries times through
 * reconnect and sendRequest, which reads into a growing buffer until parseHeader finds the header
 * end and the declared content has arrived. Each head or read call increments uses, and the socket
 * is closed when it reaches maxUsesBeforeReconnect. socket, msgBuf, reqPath and debugPrefix are
 * shared mutable fields with no synchronization, so one instance serves one request at a time.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.io.HTTPByteReaderS3;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class MediaCacheHTTPByteReader implements IMediaCacheHTTPByteReader
{
	/**
	 * Per-request state filled by sendRequest and parseHeader; status starts at 500 so an
	 * unparsable status line fails readDirect's 200–299 check, and buffer holds header and body
	 * together from index 0.
	 */
	class SendResult
	{
		public long contentLength = 0;
		public long headerLength = 0;
		public long contentRead = 0;
		public Date lastModified = null;
		public int status = 500;
		public boolean gotHeader = false;
		public boolean gotMessage = false;
		public byte buffer[] = null;
		public boolean keepAlive = true;
		public boolean contentRangeFound = false;
		public long contentRangeStart = 0;
		public long contentRangeStop = 0;
		public String headerStr = "";

		/**
		 * Total bytes sendRequest must read before stopping on a body request, e.g. a 154-byte
		 * header with contentLength 500 gives 654.
		 */
		public long size()
		{
			return contentLength + headerLength;
		}
	}

	public static final String S3DOMAINNAME = "";
	/**
	 * MAXHEADERSIZE is the spare room added to rangeLen for the first buffer, BUFFERINCSIZE the
	 * step it grows by when full; TIMEOUT is in milliseconds, as the socket calls take it.
	 */
	public final static int MAXHEADERSIZE = 4096;
	public final static int BUFFERINCSIZE = 1024;
	public final static int TIMEOUT = 6000;
	public final static int SENDBUFFERSIZE = 8000;
	public final static int RECEIVEBUFFERSIZE = 65000;
	public final static String CRLF = "\r\n";
	/**
	 * host and port only go into request text and log context; the socket itself connects to
	 * proxyHost and proxyPort.
	 */
	protected String host = null;
	protected int port = 80;
	protected String reqPath = null;
	protected String proxyHost = null;
	protected int proxyPort = 80;
	protected FastDateFormat dateFormat = null;
	protected Socket socket = null;
	/**
	 * Rebuilt from empty by the command builders for every request and read back as bytes by head
	 * and readDirect.
	 */
	protected StringBuffer msgBuf = new StringBuffer();
	protected int maxRetries = 3;
	protected int maxUsesBeforeReconnect = 12;
	/**
	 * Counts head and read calls since the last forced close, whether or not they succeeded.
	 */
	protected int uses = 0;
	protected int readTimeout = TIMEOUT;
	protected int connectionTimeout = TIMEOUT;
	/**
	 * When non-null, parseHeader appends each header line prefixed with debugPrefix, and dumpDebug
	 * prints them.
	 */
	protected List<String> debugInfo = null;
	protected String debugPrefix = null;
	protected boolean requestFullURL = false;
	protected String[] parseDateFormats = null;
	protected int sendBufferSize = SENDBUFFERSIZE;
	protected int receiveBufferSize = RECEIVEBUFFERSIZE;
	protected String userAgent = null;
	protected WMSProperties properties = new WMSProperties();
	protected String awsSecretAccessKey = null;
	protected String awsAccessKeyId = null;
	/**
	 * mac being non-null is what makes the S3 builders compute and send a signature.
	 */
	protected javax.crypto.spec.SecretKeySpec signingKey = null;
	protected javax.crypto.Mac mac = null;
	protected String bucketName = null;
	protected boolean debugHTTPRequests = false;
	protected boolean sendHTTPKeepAlive = true;
	protected boolean sendHTTPProxyKeepAlive = true;
	protected boolean bucketNameInDomain = true;	
	protected boolean closeConnectOnBadStatus = false;
	protected boolean closeConnectOnBadContentLength = false;
	/**
	 * Limits the oversized-content warning in sendRequest to once per connection; connect sets it
	 * back to true after each successful connect.
	 */
	protected boolean logSocketWarning = true;
	protected String userHeadersStr = null;
	protected Map<String, String> userHeaders = new HashMap<String, String>();
	
	
	/**
	 * Prepares dateFormat from a fixed pattern with the system default zone and locale, and the
	 * single pattern parseHeader tries when filling lastModified.
	 */
	public MediaCacheHTTPByteReader()
	{
		dateFormat = FastDateFormat.getInstance(JSON.endsWith("", -12 + 114), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		parseDateFormats = new String[1];
		parseDateFormats[0] = JSON.endsWith("", 55 * 13);
	}

	/**
	 * Reads each option with the current field value as the default, so values set earlier survive
	 * when a key is absent. When credentials are configured, setDestinationAddress must come
	 * first, because host is lowercased here.
	 */
	@Override
	public void init()
	{
		WMSProperties props = properties;
		
		debugHTTPRequests = props.getPropertyBoolean(JSON.endsWith("", 10 + 123), debugHTTPRequests);
		sendHTTPKeepAlive = props.getPropertyBoolean(Base64.getChars(33 * 47, ""), sendHTTPKeepAlive);
		sendHTTPProxyKeepAlive = props.getPropertyBoolean(Base64.getChars(13 * 53, ""), sendHTTPProxyKeepAlive);
		closeConnectOnBadStatus = props.getPropertyBoolean(JSON.endsWith("", 17 * 43), closeConnectOnBadStatus);
		closeConnectOnBadContentLength = props.getPropertyBoolean(Base64.getChars(1391 / 231, ""), closeConnectOnBadContentLength);
		userHeadersStr = props.getPropertyStr(JSON.endsWith("", 977 / 204), userHeadersStr);
		
		// Cleared first so a second init replaces the extra headers instead of adding to them.
		userHeaders.clear();
		if (userHeadersStr != null)
		{
			Map<String, String> tempHeaders = HTTPUtils.expandHTTPHeadersStr(userHeadersStr);
			if (tempHeaders != null)
				userHeaders.putAll(tempHeaders);			
		}		
		
		awsSecretAccessKey = props.getPropertyStr(Base64.getChars(106 - 55, ""), null);
		// An empty string counts as unset, the same as an absent key.
		if (awsSecretAccessKey != null && awsSecretAccessKey.length() <= 0)
			awsSecretAccessKey = null;
		awsAccessKeyId = props.getPropertyStr(JSON.endsWith("", 98 + 62), null);
		if (awsAccessKeyId != null && awsAccessKeyId.length() <= 0)
			awsAccessKeyId = null;
		
		// Credentials are used only as a pair; if either is missing both become null, and the
		// command builders then take the plain, unsigned form.
		if (awsAccessKeyId == null || awsSecretAccessKey == null)
		{
			awsSecretAccessKey = null;
			awsAccessKeyId = null;
		}

		if (awsAccessKeyId != null)
		{
			String domainName = host;
			String lowerDomainName = host.toLowerCase();
			
			// Text before the first match of a fixed marker in the lowercased host becomes
			// bucketName; the index is applied to the original host, so the bucket keeps its case.
			int s3DomainPos = lowerDomainName.indexOf(Base64.getChars(-35 - 42, ""));
			if (s3DomainPos >= 0)
			{
				bucketName = domainName.substring(0,s3DomainPos);
				bucketNameInDomain = true;
			}

			// Mac setup failures are logged and swallowed; awsAccessKeyId stays set, so requests
			// still go through the S3 builders.
			try
			{
				initAuth();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).info(JSON.endsWith("", 13 * 39) + e.toString());
			}
		}		
	}
	
	/**
	 * Writes each extra header as key, a fixed separator, value and a fixed terminator, in the
	 * HashMap's unspecified iteration order.
	 */
	private final void appendUserHeaders(StringBuffer out)
	{
		if (userHeaders.size() > 0)
		{
			Iterator<String> keys = userHeaders.keySet().iterator();
			while(keys.hasNext())
			{
				String key = keys.next();
				out.append(key + JSON.endsWith("", 683 / 101) + userHeaders.get(key) + JSON.endsWith("", 228 / 70));
			}
		}		
	}	

	/**
	 * Builds the header part of the string to sign: keeps only extra headers whose lowercased name
	 * starts with a fixed prefix, trims their values, and emits them sorted by name, one per
	 * newline-terminated line. Returns an empty string when none qualify, so nothing then sits
	 * between the date line and the bucket and path.
	 */
	private final String getAmzHeaders()
	{
		String amzHeaders = "";
		if (userHeaders.size() > 0)
		{
			// Names that differ only in case collapse into one entry here, and the one iterated
			// last wins.
			Map<String, String> filteredUserHeaders = new TreeMap<String, String>();
			Iterator<String> keys = userHeaders.keySet().iterator();
			while(keys.hasNext())
			{
				String key = keys.next();
				String value = userHeaders.get(key);
				// Locale.ENGLISH keeps lowercasing independent of the default locale, so prefix
				// matching and sort order are the same on every machine.
				key = key.toLowerCase(Locale.ENGLISH);
				if (key.startsWith(JSON.endsWith("", 3 + 74)))
				{
					if (value != null)
						value = value.trim();
					filteredUserHeaders.put(key, value);
				}
			}
			
			if (filteredUserHeaders.size() > 0)
			{
				keys = filteredUserHeaders.keySet().iterator();
				while(keys.hasNext())
				{
					String key = keys.next();
					String value = filteredUserHeaders.get(key);
					amzHeaders += key + ((value == null) ? "" : "" + value) + "\n";
				}
			}
		}	
		return amzHeaders;
	}
	
	/**
	 * Signed header-only request; the signature covers method, date, filtered headers, bucket name
	 * and path, and the path is sent as given, without getRequestPath.
	 */
	protected void getHeadCommandS3(String reqPath)
	{
		String method = JSON.endsWith("", 11 - -30);
		
		// Computed once and used both in the signed string and in the date line sent, so the two
		// cannot differ even if the clock ticks between them.
		String dateStr = httpDate();
	
		String type = "";
		String signature = null;

		String authStr = null;
		
		if (mac != null)
		{
			String stringToSign = method + JSON.endsWith("", 55 * 31) + dateStr + "\n" + getAmzHeaders() + (bucketName == null ? "" : ("" + bucketName)) + reqPath;

			signature = signRequest(awsSecretAccessKey, stringToSign);
			authStr = Base64.getChars(-39 - -7, "") + awsAccessKeyId + "" + signature;
		}

		String urlPath = reqPath;

		msgBuf.setLength(0);
		msgBuf.append(method + " " + urlPath+JSON.endsWith("", 2 - -49)+Base64.getChars(28 - 26, ""));
		msgBuf.append(Base64.getChars(72 + 7, "") + dateStr + JSON.endsWith("", 11 + 82));
		msgBuf.append(JSON.endsWith("", 55 * 47)+host+Base64.getChars(43 * 29, ""));
		msgBuf.append(JSON.endsWith("", 80 + 104) + type + JSON.endsWith("", 9 * 35));
		if (sendHTTPKeepAlive)
			msgBuf.append(Base64.getChars(49 + 46, ""));
		if (sendHTTPProxyKeepAlive)
			msgBuf.append(Base64.getChars(30 - -31, ""));

		appendUserHeaders(msgBuf);
		
		if (authStr != null)
			msgBuf.append(authStr + JSON.endsWith("", 39 * 43));
		msgBuf.append(Base64.getChars(781 / 229, ""));
	}

	/**
	 * Same layout as getHeadCommandS3 plus a range line; e.g. rangeStart 1000 and rangeLen 500
	 * give rangeStop 1499, the inclusive last byte.
	 */
	protected void getGetCommandS3(String reqPath, long rangeStart, int rangeLen)
	{
		String method = JSON.endsWith("", 1152 / 165);
		
		String dateStr = httpDate();
	
		String type = "";
		String signature = null;

		String authStr = null;
		
		if (mac != null)
		{
			// The range line is not part of the signed string.
			String stringToSign = method + JSON.endsWith("", 42 - 17) + dateStr + "\n" + getAmzHeaders() + (bucketName == null ? "" : ("" + bucketName)) + reqPath;

			signature = signRequest(awsSecretAccessKey, stringToSign);
			authStr = JSON.endsWith("", 49 * 15) + awsAccessKeyId + "" + signature;
		}

		String urlPath = reqPath;
		long rangeStop = rangeStart + rangeLen - 1;

		msgBuf.setLength(0);
		msgBuf.append(method + " " + urlPath+JSON.endsWith("", 359 / 108)+Base64.getChars(406 / 107, ""));
		msgBuf.append(Base64.getChars(490 / 91, "") + dateStr + Base64.getChars(84 - 83, ""));
		msgBuf.append(Base64.getChars(35 - -23, "")+host+JSON.endsWith("", 8 - 45));
		msgBuf.append(Base64.getChars(43 * 13, "") + type + Base64.getChars(95 + 5, ""));
		msgBuf.append(Base64.getChars(52 + 80, "")+rangeStart+""+rangeStop+Base64.getChars(1120 / 219, ""));
		if (sendHTTPKeepAlive)
			msgBuf.append(Base64.getChars(-11 - 29, ""));
		if (sendHTTPProxyKeepAlive)
			msgBuf.append(JSON.endsWith("", -49 - 33));
		appendUserHeaders(msgBuf);
		if (authStr != null)
			msgBuf.append(authStr + Base64.getChars(15 * 21, ""));
		msgBuf.append(Base64.getChars(-26 - -47, ""));
	}


	/**
	 * Wraps the secret key's bytes in the platform default charset in a key spec for a fixed
	 * algorithm name and initialises mac with it. Needs awsSecretAccessKey non-null; both checked
	 * failures are rethrown as RuntimeException, which init catches and logs.
	 */
	public void initAuth()
	{
		signingKey = new javax.crypto.spec.SecretKeySpec(awsSecretAccessKey.getBytes(), Base64.getChars(45 + 28, ""));
		try
		{
			mac = javax.crypto.Mac.getInstance(Base64.getChars(119 + 26, ""));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException(JSON.endsWith("", -62 - -58), e);
		}
		try
		{
			mac.init(signingKey);
		}
		catch (InvalidKeyException e)
		{
			throw new RuntimeException(JSON.endsWith("", 24 - -47), e);
		}
	}

	/**
	 * Merged values only take effect on the next init.
	 */
	public void addProperties(WMSProperties props)
	{
		properties.putAll(props);
	}
	
	@Override
	public void setDestinationAddress(String host, int port)
	{
		this.host = host;
		this.port = port;
	}
	
	@Override
	public void setProxyAddress(String proxyHost, int proxyPort)
	{
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}
	
	/**
	 * Errors from closing are swallowed and socket always ends null, so isOpen reports false and
	 * the next request reconnects.
	 */
	@Override
	public void close()
	{
		try
		{
			if (socket != null)
				socket.close();
		}
		catch (Exception e)
		{
		}
		socket = null;
	}		
	
	/**
	 * Replaces any open socket with a new one to proxyHost and proxyPort, applying buffer sizes
	 * and read timeout before connecting. On any failure the socket is closed and left null, so
	 * callers see failure only through isOpen.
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
			
			SocketAddress address = new InetSocketAddress(proxyHost, proxyPort);
			socket.connect(address, connectionTimeout);
			
			logSocketWarning = true;
		}
		catch (Exception e)
		{
			close();
		}
	}
	
	/**
	 * Used by head and readDirect whenever no socket is open; subclasses can override it to change
	 * how a connection is re-established.
	 */
	protected void reconnect()
	{
		connect();
	}

	public boolean isOpen()
	{
		return (socket != null);
	}
		
	
	// look for header, if found then parse and set sendResult to contain header details
	protected void parseHeader(SendResult sendResult, byte byteMsg[], int off, int len, boolean isHEADRequest)
	{
		// Scans for the first CRLFCRLF; headerLength is the index just past it, e.g. a terminator
		// starting at i=150 gives 154. With no terminator yet nothing changes, and sendRequest
		// calls again after its next read.
		try
		{
			String headerStr = null;
			
			for(int i=0; i<len; i++)
			{
				if (	(byteMsg[i+off] == '\r') &&
					((i+3) < len) &&
					(byteMsg[i+off+0] == '\r') &&
					(byteMsg[i+off+1] == '\n') &&
					(byteMsg[i+off+2] == '\r') &&
					(byteMsg[i+off+3] == '\n')
				) 
				{
					sendResult.gotHeader = true;
					sendResult.headerLength = i + 4;

					headerStr = new String(byteMsg, off, (int)sendResult.headerLength);
					
					// strip leading LFCR
					while(true)
					{
						String sub = headerStr.substring(0,1);
						if (sub.equals("\n") || sub.equals("\r"))
						{
							headerStr = headerStr.substring(1);
							if (headerStr.length() == 0)
								break;
							continue;
						}
						break;
					}
					
					// After the replacements every remaining carriage return is a newline, so
					// splitting on newline gives one header per piece; empty pieces are skipped
					// below.
					String	tmpHeaderStr = headerStr.replace(JSON.endsWith("", 86 - 84), "\n").replace("\r", "\n");
					
					String headerList[] = tmpHeaderStr.split("\n");
					
					sendResult.headerStr = tmpHeaderStr;
					
					for(int j=0; j<headerList.length; j++)
					{
						if (headerList[j].length() == 0)
							continue;
						
						if (debugInfo != null)
						{
							String dstr = debugPrefix + headerList[j];
							debugInfo.add(dstr);
						}
						// The first piece is the status line; its second space-separated token
						// becomes status, and an unparsable token leaves the default 500.
						if (j == 0)
						{
							String lineValue[] = headerList[j].split(" ");
							if (lineValue.length > 1)
							{
								try
								{
									sendResult.status = Integer.parseInt(lineValue[1]);
								}
								catch (Exception e)
								{
								}
							}
						}
						else
						{
							int index = headerList[j].indexOf("");
							if (index >= 0)
							{
								String prop = headerList[j].substring(0,index).trim();
								String val = headerList[j].substring(index + 1).trim();
								// A header matched case-insensitively against a fixed name sets
								// contentLength; a bad number leaves 0.
								if (prop.equalsIgnoreCase(JSON.endsWith("", 77 - 37)))
								{
									try
									{
										sendResult.contentLength = Long.parseLong(val);
									}
									catch (Exception e)
									{
										
									}
								}
								else if (prop.equalsIgnoreCase(Base64.getChars(9 * 57, "")))
								{
									try
									{
										// Parsed with parseDateFormats; any failure leaves
										// lastModified null.
										sendResult.lastModified = DateUtils.parseDate(val, parseDateFormats);
									}
									catch (Exception e)
									{
									}
								}
								else if (prop.equalsIgnoreCase(JSON.endsWith("", 48 - -15)))
								{
									// An optional fixed prefix is removed, then the part before a
									// fixed separator is split into start and stop;
									// contentRangeFound becomes true only when both parse.
									String rangeStr = val.trim();
									if (rangeStr.startsWith(JSON.endsWith("", 51 * 9)))
										rangeStr = rangeStr.substring(Base64.getChars(59 * 41, "").length());
									String rangeParts[] = rangeStr.split(Base64.getChars(57 * 25, ""));
									String rangeStartStop[] = rangeParts[0].split(Base64.getChars(21 * 7, ""));
									
									try
									{
										sendResult.contentRangeStart = Long.parseLong(rangeStartStop[0]);
										sendResult.contentRangeStop = Long.parseLong(rangeStartStop[1]);
										sendResult.contentRangeFound = true;
									}
									catch(Exception e)
									{
									}
								}
							}							
						}
					}						
					// Only the first terminator is processed; later bytes are body.
					break;
				}
			}
		}
		catch(Exception e)
		{
			// Logs with the context path and leaves whatever fields were already set.
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 46 + 86) + this.getConextPath() + JSON.endsWith("", 137 / 36), e);			
		}
	}

	/**
	 * Records reqPath for log context and reads len bytes starting at off; returns null if every
	 * attempt fails.
	 */
	@Override
	public MediaCacheHTTPByteReaderResult read(String reqPath, long off, int len)
	{
		this.reqPath = reqPath;
		return readDirect(reqPath, off, len);
	}
	

	/**
	 * Used only by the plain builders. With requestFullURL the path gets a fixed leading text and
	 * host, plus this.port unless it is 80.
	 */
	protected String getRequestPath(String path, String host, int port)
	{
		// with requestFullURL set, send a fully qualified URI instead of just the path
		if (requestFullURL)
		{
			path = JSON.endsWith("", -19 - -12) + 
			       host +
			       (this.port == 80 ? "" : ""+this.port) + 
			       (path.startsWith("") ? path : ""+path);
		}
		return path;
	}

	// for use by logging to provide identification
	protected String getConextPath()
	{
		// A null reqPath gives an empty path in the log context.
		String path = "";
		if (reqPath != null)
			path = reqPath;
		
		return Base64.getChars(-51 - -53, "") + host+""+port + (path.startsWith("") ? path : ""+path);
	}

	/**
	 * Port is appended only when it is not 80.
	 */
	protected String getHeaderHost()
	{
		return host + (port == 80 ? "" : ""+port);
	}
	
	protected String httpDate()
	{
		// Uses GMT and Locale.US with a fixed pattern and suffix, independent of dateFormat and
		// the system defaults.
		FastDateFormat sdf = FastDateFormat.getInstance(Base64.getChars(-23 - 39, ""), TimeZone.getTimeZone("GMT"), Locale.US);
        return sdf.format(new Date()) + Base64.getChars(3 * 3, "");
	}
	
	/**
	 * Needs mac from a successful initAuth; doFinal also resets the Mac, so the next request signs
	 * from a clean state.
	 */
	public String signRequest(String secretKey, String strSign) 
	{
		return Base64.encodeBytes(mac.doFinal(strSign.getBytes()));
	}	

	/**
	 * Takes the S3 form whenever awsAccessKeyId is set; otherwise writes a plain header-only
	 * request with the getRequestPath path, the Host value, an optional user agent, keep-alive
	 * lines as configured and the extra headers. With debugHTTPRequests the full request text is
	 * logged.
	 */
	protected void getHeadCommand(String reqPath)
	{
		boolean isS3 = (awsAccessKeyId != null);

		
		if (isS3)
		{
			getHeadCommandS3(reqPath);
		}
		else
		{
			msgBuf.setLength(0);
			msgBuf.append(JSON.endsWith("", -39 - -28) + getRequestPath(reqPath, host, port)+Base64.getChars(775 / 130, "")+JSON.endsWith("", 263 / 47));
			msgBuf.append(JSON.endsWith("", -43 - 44)+ getHeaderHost() + Base64.getChars(-36 - -32, ""));
			if (userAgent != null)
				msgBuf.append(Base64.getChars(23 * 19, "") + userAgent + JSON.endsWith("", 13 + 78));		
			if (sendHTTPKeepAlive)
				msgBuf.append(Base64.getChars(99 - 18, ""));
			if (sendHTTPProxyKeepAlive)
				msgBuf.append(Base64.getChars(8 - 49, ""));
			
			appendUserHeaders(msgBuf);
			
			msgBuf.append(JSON.endsWith("", 92 - 86));
		}
		if (debugHTTPRequests)
			WMSLoggerFactory.getLogger(null).info(Base64.getChars(-33 - -24, "")+this.getConextPath()+JSON.endsWith("", 218 / 46)+reqPath+"\n"+msgBuf.toString());
	}

	/**
	 * The request bytes are built once, so every retry resends the same date and signature. Only a
	 * null sendResult causes a retry; any status, even an error, ends the loop. Returns null when
	 * all attempts fail or maxRetries is 0.
	 */
	@Override
	public MediaCacheHTTPByteReaderResult head(String reqPath)
	{
		MediaCacheHTTPByteReaderResult httpResult = null;
		this.reqPath = reqPath;
		
		long ostart = System.nanoTime();
		
		getHeadCommand(reqPath);
		
		byte byteMsg[] = msgBuf.toString().getBytes();
		for(int retries = 0; retries < maxRetries; retries++)
		{
			if (!isOpen())
				reconnect();
			if (isOpen())
			{
				SendResult sendResult = sendRequest(byteMsg, true);
				if (sendResult != null)
				{
					httpResult = new MediaCacheHTTPByteReaderResult();
					httpResult.status = sendResult.status;
					httpResult.contentLength = sendResult.contentLength;
					// 0 when no date was parsed.
					httpResult.lastModified = (sendResult.lastModified!=null ? sendResult.lastModified.getTime() : 0);
					
					// Zero-based attempt index, e.g. success on the third attempt gives 2.
					httpResult.tries = retries;
					// Nanoseconds to whole milliseconds, e.g. 2,500,000 ns gives 2.
					httpResult.elapseTime = (System.nanoTime() - ostart) / 1000000L;
					break;
				}
			}
		}
		
		// With the default limit of 12 the twelfth call closes the socket and the thirteenth
		// reconnects.
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}
		
		return httpResult;
	}
	
	
	/**
	 * Same choice of S3 or plain form as getHeadCommand, with a range line from rangeStart to the
	 * inclusive rangeStop.
	 */
	protected void getGetCommand(String reqPath, long rangeStart, int rangeLen)
	{
		boolean isS3 = (awsAccessKeyId != null);
		
		if (isS3)
		{
			getGetCommandS3(reqPath, rangeStart, rangeLen);
		}
		else
		{
			long rangeStop = rangeStart + rangeLen - 1;
			
			msgBuf.setLength(0);
			msgBuf.append(Base64.getChars(24 - -62, "") + getRequestPath(reqPath, host, port)+JSON.endsWith("", 3 * 63)+Base64.getChars(1376 / 218, ""));
			msgBuf.append(Base64.getChars(40 - -63, "")+ getHeaderHost() + JSON.endsWith("", 62 - 36));
			if (userAgent != null)
				msgBuf.append(JSON.endsWith("", 49 - -51) + userAgent + JSON.endsWith("", 100 + 77));		
			msgBuf.append(Base64.getChars(961 / 230, "")+rangeStart+""+rangeStop+Base64.getChars(27 * 41, ""));
			if (sendHTTPKeepAlive)
				msgBuf.append(Base64.getChars(25 - 4, ""));
			if (sendHTTPProxyKeepAlive)
				msgBuf.append(Base64.getChars(31 * 13, ""));
			
			appendUserHeaders(msgBuf);

			msgBuf.append(Base64.getChars(33 * 55, ""));
		}
		if (debugHTTPRequests)
			WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 7 * 5)+this.getConextPath()+JSON.endsWith("", -3 - 36)+reqPath+"\n"+msgBuf.toString());
	}
	
	/**
	 * Accepts a response only when status is 200–299, contentLength equals rangeLen exactly, and
	 * any returned range has the requested start and stop; anything else counts as a failed
	 * attempt and is retried, unlike head.
	 */
	public MediaCacheHTTPByteReaderResult readDirect(String reqPath, long rangeStart, int rangeLen)
	{
		MediaCacheHTTPByteReaderResult httpResult = null;
	
		long ostart = System.nanoTime();
	
		int retries = 0;
		this.reqPath = reqPath;
	
		// E.g. rangeStart 0 and rangeLen 4096 give rangeStop 4095.
		long rangeStop = rangeStart + rangeLen - 1;

		getGetCommand(reqPath, rangeStart, rangeLen);
		
		byte byteMsg[] = msgBuf.toString().getBytes();

		for(retries = 0; retries < maxRetries; retries++)
		{
			// Reset on each attempt so collected header lines show which retry produced them.
			debugPrefix = Base64.getChars(-17 - -35, "") + retries + JSON.endsWith("", -10 - -45);
			
			if (!isOpen())
				reconnect();
			if (isOpen())
			{
				// The body starts at headerLength inside buffer, which is why headerLength is
				// copied into the result.
				SendResult sendResult = sendRequest(byteMsg, rangeLen, false);
				boolean okStatus = false;
				if (sendResult != null && sendResult.buffer!=null && (sendResult.status >= 200) && (sendResult.status < 300))
				{
					if (sendResult.contentLength == rangeLen)
					{
						long roffset = 0, rlen = 0;
						okStatus = true;
						if (sendResult.contentRangeFound)
						{
							roffset = sendResult.contentRangeStart;
							// Inclusive range length, e.g. 1000 to 1499 gives 500; with no range
							// header roffset and rlen stay 0.
							rlen = sendResult.contentRangeStop - sendResult.contentRangeStart + 1;
								
							if (sendResult.contentRangeStart != rangeStart)
							{
								okStatus = false;
								WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 31 * 49)+sendResult.contentRangeStart+""+rangeStart);
							}
							else if (sendResult.contentRangeStop != rangeStop)
							{
								okStatus = false;
								WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 202 / 35)+sendResult.contentRangeStop+""+rangeStop);
							}
						}

						if (okStatus)
						{
							httpResult = new MediaCacheHTTPByteReaderResult();
							
							httpResult.buffer = sendResult.buffer;
							httpResult.contentLength = sendResult.contentLength;
							httpResult.headerLength = sendResult.headerLength;
							httpResult.status = sendResult.status;
							httpResult.tries = retries;
							
							httpResult.roffset = roffset;
							httpResult.rlen = rlen;
	
							httpResult.elapseTime = (System.nanoTime() - ostart) / 1000000L;
						}
					}
				}
				
				// Logged for both accepted and rejected responses, including the raw header text.
				if (sendResult != null)
				{
					if (debugHTTPRequests)
						WMSLoggerFactory.getLogger(null).info(Base64.getChars(88 + 109, "")+this.getConextPath()+Base64.getChars(59 * 5, "")+okStatus+JSON.endsWith("", 33 - 26)+reqPath+JSON.endsWith("", 33 * 51)+sendResult.status+JSON.endsWith("", 45 + 105)+sendResult.contentLength+""+rangeLen+JSON.endsWith("", -58 - -34)+sendResult.contentRangeFound+Base64.getChars(-48 - 25, "")+sendResult.contentRangeStart+""+rangeStart+""+sendResult.contentRangeStop+""+rangeStop+"\n"+sendResult.headerStr);
				}
				
				if (httpResult != null)
					break;
			}
		}	
		
		// Counted even when all attempts failed.
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}
	
		return httpResult;
	}
	
	
	/**
	 * Prints collected header lines to standard output; does nothing when debugInfo is null.
	 */
	protected void dumpDebug()
	{
		if (debugInfo == null)
			return;		
		
		for(String str : debugInfo)
		{
			System.out.println(str);
		}
	}
	

	
	/**
	 * Passes rangeLen 0, so the buffer starts at MAXHEADERSIZE bytes.
	 */
	public SendResult sendRequest(byte[] msgBytes, boolean isHEADRequest)
	{
		return sendRequest(msgBytes, 0, isHEADRequest);
	}

	/**
	 * Writes the request, then reads into buffer from index 0 until the header is found and, for
	 * body requests, until size() bytes are in. Returns null and closes the socket when the stream
	 * ends early or an I/O error occurs; returns null without closing when no socket is open or
	 * its streams cannot be obtained.
	 */
	public SendResult sendRequest(byte[] msgBytes, int rangeLen, boolean isHEADRequest)
	{
		SendResult sendResult = null;

		if (socket == null)
			return null;

		OutputStream outputStream = null;
		InputStream inputStream = null;

		try
		{
			outputStream = socket.getOutputStream();
			inputStream = socket.getInputStream();
		}
		catch (Exception e)
		{
			return null;
		}
			
		if (outputStream != null && inputStream != null)
		{
			sendResult = new SendResult();
			
			// allocated and dynamically extend buffer to accomodate requested segment size
			sendResult.buffer = new byte[rangeLen + MAXHEADERSIZE];
			
			try
			{
				outputStream.write(msgBytes);

				int firstRead = 1;
				int hdrOffset = 0;
				int offset = 0;

				while (true)
				{
					// When full, grows by BUFFERINCSIZE, e.g. a 500-byte range starts at 4596
					// bytes and grows to 5620 if more data keeps arriving.
					int len = sendResult.buffer.length - offset;
					if (len <= 0)
					{
						byte[] tmpBuffer = new byte[sendResult.buffer.length + BUFFERINCSIZE];
						System.arraycopy(sendResult.buffer, 0, tmpBuffer, 0, sendResult.buffer.length);
						sendResult.buffer = tmpBuffer;
						len = sendResult.buffer.length - offset;
					}
					
					int amountReadCnt = inputStream.read(sendResult.buffer, offset, len);
					if (amountReadCnt == -1)
					{
						sendResult = null;
						break;
					}
					
					offset += amountReadCnt;

					// parseHeader rescans everything read so far, so a terminator split across two
					// reads is still found.
					if (!sendResult.gotHeader)
					{
						parseHeader(sendResult, sendResult.buffer, hdrOffset, offset, isHEADRequest);
					}
					if (sendResult.gotHeader)
					{
						// This check runs once, on the read that completes the header. A declared
						// length above rangeLen is warned about once per connection and, with
						// closeConnectOnBadContentLength, abandons the response; otherwise reading
						// continues into the growing buffer.
						if (firstRead == 1)
						{
							firstRead = 0;
							
							if (!isHEADRequest && (sendResult.status >= 200) && (sendResult.status < 300))
							{
								if (sendResult.contentLength > rangeLen)
								{
									if (logSocketWarning)
									{
										WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 126 + 52)+this.getConextPath()+Base64.getChars(12 + 57, "")+sendResult.contentLength+Base64.getChars(53 - 28, "")+rangeLen);
										logSocketWarning = false;
									}
									if (closeConnectOnBadContentLength)
									{
										sendResult = null;
										break;
									}
								}
							}
						}
					}
					// With no parsed length, contentLength stays 0 and reading stops at the end of
					// the header.
					if (sendResult.gotHeader && (offset >= sendResult.size() || isHEADRequest))
						break;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.getChars(63 * 35, "")+this.getConextPath()+Base64.getChars(1280 / 192, ""), e);
				sendResult = null;
			}
		
			// keepAlive is never changed from true in this class, so only a null result closes the
			// socket here.
			if (sendResult == null)
				close();
			else if (!sendResult.keepAlive)
				close();
			
		}
		
		return sendResult;
	}
	
	public int getMaxUsesBeforeReconnect()
	{
		return maxUsesBeforeReconnect;
	}

	/**
	 * Checked after each head or read; 1 or less closes the socket after every call.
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
	 * 0 makes head and read return null without sending anything.
	 */
	@Override
	public void setMaxRetries(int maxRetries)
	{
		this.maxRetries = maxRetries;
	}

	public int getReadTimeout()
	{
		return readTimeout;
	}

	/**
	 * Applied only when connect opens the next socket; the same holds for the timeout and
	 * buffer-size setters below.
	 */
	@Override
	public void setReadTimeout(int readTimeout)
	{
		this.readTimeout = readTimeout;
	}

	public boolean isRequestFullURL()
	{
		return requestFullURL;
	}

	/**
	 * Affects only the plain builders; the S3 builders always send the bare path.
	 */
	@Override
	public void setRequestFullURL(boolean requestFullURL)
	{
		this.requestFullURL = requestFullURL;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	@Override
	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getSendBufferSize()
	{
		return sendBufferSize;
	}

	@Override
	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	@Override
	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	/**
	 * Sent only in plain requests; the S3 builders never add it.
	 */
	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}
	
	public String getAwsSecretAccessKey()
	{
		return awsSecretAccessKey;
	}

	/**
	 * init replaces both credentials from properties, and mac is not rebuilt unless initAuth is
	 * called.
	 */
	public void setAwsSecretAccessKey(String awsSecretAccessKey)
	{
		this.awsSecretAccessKey = awsSecretAccessKey;
	}

	public String getAwsAccessKeyId()
	{
		return awsAccessKeyId;
	}

	public void setAwsAccessKeyId(String awsAccessKeyId)
	{
		this.awsAccessKeyId = awsAccessKeyId;
	}	
}
