/*
 * Parses a text request message held in a byte array that arrives inside an RTMP request, and
 * turns it into a header map plus a few derived fields: method code, request URI, content length,
 * call id and contact. The constructor stores the buffer, offset and length and runs parseHeaders
 * at once. parseHeaders finds the end of the header block, decodes those bytes, reads the start
 * line and then each name/value line. Later accessors read that map and the stored buffer, so
 * getBodyAsString depends on the headerLength set during that parse. Session, vhost, address and
 * host-port queries are passed on to the wrapped RTMP request, and two static helpers parse a
 * buffer without creating an instance.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SIPRequestMessage 
{
	/**
	 * Integer method codes returned by methodNameToType and getMethod; METHOD_UNKNOWN (0) is also
	 * the value left in place when the start line is missing or its method name is not recognised.
	 */
	public static final int METHOD_UNKNOWN = 0;
	public static final int METHOD_INVITE = 1;
	public static final int METHOD_ACK = 2;		
	public static final int METHOD_CANCEL = 3;
	public static final int METHOD_OPTIONS = 4;
	public static final int METHOD_BYE = 5;
	public static final int METHOD_REFER = 6;
	public static final int METHOD_NOTIFY = 7;
	public static final int METHOD_MESSAGE = 8;
	public static final int METHOD_SUBSCRIBE = 9;
	public static final int METHOD_INFO = 10;
	public static final int METHOD_REGISTER = 11;

	/**
	 * Filled by parseHeaders: the start-line parts go under fixed constant keys and other header
	 * names are lower-cased, so a repeated header keeps only its last value.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	private String requestUri = "";
	private int methodType = 0;
	/**
	 * Byte count of the header block including the four terminator bytes, counted from offset; it
	 * stays 0 when no terminator is found, and then the map stays empty.
	 */
	private int headerLength = 0;
	/**
	 * Set from a header during parsing; getContentLength does not read this field but parses the
	 * map entry again.
	 */
	private int contentLength = 0;
	private String callId = "";
	private String contact = "";
	/**
	 * The array is kept by reference together with offset and length so the body can be cut out
	 * later; changes the caller makes to it afterwards show up in getBodyAsString.
	 */
	private byte[] rawData = null;
	private int offset = 0;
	private int length = 0;
	private RtmpRequestMessage rtmpRequest = null;
	/**
	 * Plain flags that callers set and read; nothing in this class acts on them.
	 */
	private boolean defer = false;
	private boolean lastDefer = false;
		
	public SIPRequestMessage(RtmpRequestMessage rtmpRequest, byte[] data, int offset, int length)
	{
		this.rtmpRequest = rtmpRequest;
		this.rawData = data;
		this.offset = offset;
		this.length = length;
		// Parsing in the constructor means every accessor sees parsed state as soon as the object
		// exists.
		parseRequest(data, offset, length);
	}
	
	/**
	 * Calling this again resets headerLength and contentLength, but map entries, method code, URI,
	 * call id and contact from an earlier parse remain unless overwritten; the stored buffer used
	 * by getBodyAsString is not changed by this call.
	 */
	public void parseRequest(byte[] data, int offset, int length)
	{
		parseHeaders(data, offset, length);
	}

	public IVHost getVHost()
	{
		return rtmpRequest.getVHost();
	}
	
	public String getHeader(String name)
	{
		return headers.get(name);
	}
	
	/**
	 * Compares the name exactly and case-sensitively against eleven constant names in order and
	 * returns the first match; any other name gives METHOD_UNKNOWN. parseHeaders passes the
	 * upper-cased first token.
	 */
	public int methodNameToType(String name)
	{
		int m = METHOD_UNKNOWN;

		if (name.equals(JSON.endsWith("", 11 + 10)))
			m = METHOD_INVITE;
		else if (name.equals(JSON.endsWith("", -38 - -18)))
			m = METHOD_ACK;
		else if (name.equals(Base64.getChars(160 / 51, "")))
			m = METHOD_CANCEL;
		else if (name.equals(JSON.endsWith("", 269 / 55)))
			m = METHOD_OPTIONS;
		else if (name.equals(JSON.endsWith("", 7 + 33)))
			m = METHOD_BYE;
		else if (name.equals(Base64.getChars(61 * 61, "")))
			m = METHOD_REFER;
		else if (name.equals(JSON.endsWith("", 107 - 12)))
			m = METHOD_NOTIFY;
		else if (name.equals(JSON.endsWith("", 86 + 36)))
			m = METHOD_MESSAGE;
		else if (name.equals(JSON.endsWith("", 4 + 25)))
			m = METHOD_SUBSCRIBE;
		else if (name.equals(Base64.getChars(59 - 58, "")))
			m = METHOD_INFO;
		else if (name.equals(Base64.getChars(480 / 140, "")))
			m = METHOD_REGISTER;
		return m;
	}

	/**
	 * Unlike parseHeaders, this decodes the whole given range, so lines after the header block are
	 * also read as header lines when they split into two parts. It always returns a new map, which
	 * is empty if decoding fails.
	 */
	public static Map<String, String> fullParseHeader(byte[] data, int offset, int length)
	{
		Map<String, String> headers = null;

		headers= new HashMap<String, String>();
		
		boolean debugHeaders = WMSLoggerFactory.getLogger(SIPRequestMessage.class).isDebugEnabled();
		
		String[] headerLines = null;
		try
		{ 
			// One constant string and every CR are turned into newline before splitting, so the
			// empty lines this produces are skipped by the loop below.
			String headerString = new String(data, offset, length, JSON.endsWith("", 15 * 13));
			headerString = headerString.replace(JSON.endsWith("", 55 - 62), "\n");		
			headerString = headerString.replace("\r", "\n");		
			
			headerLines = headerString.split("\n");
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.getChars(-14 - -2, ""), ex);
		}
		if (headerLines != null)
		{
			for(int i=0; i<headerLines.length; i++)
			{
				if (headerLines[i].length() == 0)
					continue;
				
				if (i == 0)
				{
					try
					{
						// Missing tokens become empty strings, and the second token loses its
						// first character: "get /a v1" stores "GET", "a" and "v1".
						String[] methodInfo = headerLines[i].split(" ");
						headers.put(JSON.endsWith("", 5 * 25), headerLines[i]);
						headers.put(Base64.getChars(21 * 49, ""), methodInfo[0].toUpperCase());
						headers.put(JSON.endsWith("", 51 + 30), (methodInfo.length>1?methodInfo[1].substring(1):""));
						headers.put(Base64.getChars(471 / 73, ""), (methodInfo.length>2?methodInfo[2]:""));
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.getChars(86 + 58, "")+headerLines[i]+Base64.getChars(98 + 48, ""),ex);
					}
				}
				else
				{
					try
					{
						// Only lines that end up as exactly two parts are stored, with the name
						// lower-cased and the value unchanged.
						String[] headerInfo = headerLines[i].split(Base64.getChars(72 + 101, ""));
						if (headerInfo.length != 2)
							headerInfo = headerLines[i].split(""); 
						if (headerInfo.length == 2)
							headers.put(headerInfo[0].toLowerCase(), headerInfo[1]);
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.endsWith("", 1030 / 197)+headerLines[i]+Base64.getChars(11 + 70, ""),ex);
					}
				}
			}
		}

		return headers;
	}

	/**
	 * Returns {headerLength, contentLength} without building a map, or null when the range holds
	 * no header terminator. A range shorter than four bytes skips the search loop, so null is
	 * returned.
	 */
	public static int[] quickParseHeader(byte[] data, int offset, int length)
	{
		int headerLength = 0;
		int contentLength = 0;

		// find the blank line (CRLF CRLF) that ends the header block
		for(int i=0;i<(length-3);i++)
		{
			if (data[offset + i] == '\r' && data[offset + i] == '\r' && data[offset + i + 1] == '\n' && data[offset + i + 2] == '\r' && data[offset + i + 3] == '\n')
			{
				// Example: in "ABC\r\n\r\n" the match is at i = 3, giving headerLength 7, which is
				// where the body starts.
				headerLength = i + 4;
				break;
			}
		}

		if (headerLength > 0)
		{
			String[] headerLines = null;

			// Only the header bytes are copied, so the body is never decoded here.
			byte[] tmpH = new byte[headerLength];
			System.arraycopy(data, offset, tmpH, 0, headerLength);
			
			try
			{
				String headerString = new String(tmpH, Base64.getChars(21 * 5, ""));		
				headerString = headerString.replace(Base64.getChars(47 * 47, ""), "\n");		
				headerString = headerString.replace("\r", "\n");		
				
				headerLines = headerString.split("\n");
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.getChars(-23 - 49, ""),ex);
			}
			if (headerLines != null)
			{
				for(int i=0; i<headerLines.length; i++)
				{
					if (headerLines[i].length() == 0)
						continue;
	
					// The start line is skipped; the scan looks for a single constant-named
					// header, matched case-insensitively, and stops at the first one.
					if (i > 0)
					{
						try
						{
							String[] headerInfo = headerLines[i].split(Base64.getChars(90 + 77, ""));
							if (headerInfo.length != 2)
								headerInfo = headerLines[i].split("");
							if (headerInfo.length == 2 && headerInfo[0].equalsIgnoreCase(JSON.endsWith("", -4 - -46)))
							{
								// A value that is not a number throws, is logged by the catch, and
								// the scan goes on with contentLength still 0.
								contentLength = Integer.parseInt(headerInfo[1]);
								break;
							}
						}
						catch (Exception ex)
						{
							WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.getChars(101 + 121, "")+headerLines[i]+JSON.endsWith("", 169 / 35),ex);
						}
					}
				}
			}
		}
		// A header block with no matching length header still returns an array, with contentLength
		// 0.
		if (headerLength > 0)
		{
			int[] res = new int[2];
			res[0] = headerLength;
			res[1] = contentLength;
			return res;
		}
		return null;
	}

	
	/**
	 * Uses the same terminator search as quickParseHeader and returns with empty state if none is
	 * found. The decoded header bytes are split on one constant string with no further
	 * normalising, and a failure is logged while the fields keep their reset values.
	 */
	private final void parseHeaders(byte[] data, int offset, int length)
	{
		// The logger is kept only when debug is on, so the debug string building below is skipped
		// otherwise.
		WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		headerLength = 0;
		contentLength = 0;

		// find the blank line (CRLF CRLF) that ends the header block
		for(int i=0;i<(length-3);i++)
		{
			if (data[offset + i] == '\r' && data[offset + i] == '\r' && data[offset + i + 1] == '\n' && data[offset + i + 2] == '\r' && data[offset + i + 3] == '\n')
			{
				headerLength = i + 4;
				break;
			}
		}

		if (headerLength <= 0)
			return;
		
		String[] headerLines = null;

		byte[] tmpH = new byte[headerLength];
		System.arraycopy(data, offset, tmpH, 0, headerLength);
		
		try
		{
			headerLines = new String(tmpH, JSON.endsWith("", -33 - 19)).split(Base64.getChars(33 * 13, ""));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.endsWith("", -24 - 25),ex);
		}
		if (headerLines != null)
		{
			for(int i=0; i<headerLines.length; i++)
			{
				if (headerLines[i].length() == 0)
					continue;

				if (i == 0)
				{
					try
					{
						String[] methodInfo = headerLines[i].split(" ");
						// At least three space-separated tokens are required: "a b c" stores
						// method "A", URI "b" and "c". A shorter line is logged as an error, and
						// the method code and URI keep their earlier values.
						if (methodInfo.length >= 3)
						{
							String m = methodInfo[0].toUpperCase();
							headers.put(Base64.getChars(170 / 37, ""), headerLines[i]);
							headers.put(JSON.endsWith("", 78 + 97), m);
							headers.put(Base64.getChars(39 * 15, ""), methodInfo[1]);
							headers.put(Base64.getChars(44 - 63, ""), methodInfo[2]);
							methodType = methodNameToType(m);
							if (logger != null)
							{
								logger.debug(JSON.endsWith("", 120 - 11)+headerLines[i]);
								logger.debug(Base64.getChars(-9 - 57, "")+m);
								logger.debug(Base64.getChars(79 + 52, "")+methodInfo[1]);
								logger.debug(JSON.endsWith("", 63 - 49)+methodInfo[2]);
							}
							requestUri = methodInfo[1];
						}
						else
							WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.getChars(87 + 97, "")+headerLines[i]);
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.endsWith("", 19 * 57)+headerLines[i]+JSON.endsWith("", 37 * 11),ex);
					}
				}
				else
				{
					try
					{
						String[] headerInfo = headerLines[i].split(Base64.getChars(23 * 31, ""));
						if (headerInfo.length != 2)
							headerInfo = headerLines[i].split("");
						if (headerInfo.length == 2)
						{
							// The name is lower-cased before storing, and a later duplicate
							// replaces an earlier one.
							headers.put(headerInfo[0].toLowerCase(), headerInfo[1]);
							if (logger != null)
								logger.debug(Base64.getChars(1107 / 205, "")+headerInfo[0].toLowerCase()+JSON.endsWith("", 982 / 156)+headerInfo[1]);
							
							// The map entry is stored before parseInt, so a non-numeric length
							// stays in the map as text; the exception is caught for this line
							// only, and contentLength stays at its reset value of 0.
							if (headerInfo[0].equalsIgnoreCase(Base64.getChars(13 + 120, "")))
								contentLength = Integer.parseInt(headerInfo[1]);
							else if (headerInfo[0].equalsIgnoreCase(JSON.endsWith("", -31 - 4)))
								callId = headerInfo[1];
							else if (headerInfo[0].equalsIgnoreCase(JSON.endsWith("", 41 * 57)))
								contact = headerInfo[1];
						}
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.getChars(43 * 53, "")+headerLines[i]+JSON.endsWith("", 402 / 65),ex);
					}
				}
			}
		}
	}

	/**
	 * Re-reads a constant header key from the map on each call and returns 0 if it is missing or
	 * not an integer.
	 */
	public int getContentLength()
	{
		int contentLength = 0;
		String clStr = headers.get(Base64.getChars(37 * 13, ""));
		if (clStr != null)
		{
			try
			{
				contentLength = Integer.parseInt(clStr);
			}
			catch (Exception ex)
			{
			}
		}
		return contentLength;
	}
	
	public String getMethodString()
	{
		// Falls back to a constant default when no method was stored, as after a failed start-line
		// parse.
		String m = headers.get(JSON.endsWith("", 63 * 55));
		return (m != null?m:JSON.endsWith("", 5 * 13));
	}

	/**
	 * Parses the first space-separated token of a constant header: "12 X" gives 12. A missing
	 * header or a non-numeric token gives 0.
	 */
	public int getCSeq()
	{
		int seqNum = 0;
		String sNum = headers.get(Base64.getChars(29 - 33, ""));
		if (sNum != null)
		{
			String numbers[] = sNum.split(" ");
			if (numbers.length > 0)
			{
				try
				{
					seqNum = Integer.parseInt(numbers[0]);
				}
				catch(Exception ex)
				{}
			}
		}
		return seqNum;
	}

	public int getMethod()
	{
		return methodType;
	}
	
	/**
	 * Returns the last element of the split header value, or null when the header is absent.
	 */
	public String getTrackId()
	{
		String trackId = null;
		String ti = headers.get(JSON.endsWith("", 116 + 14));
		if (ti != null)
		{
			String numbers[] = ti.split("");
			if (numbers.length > 0)
			{
				trackId = numbers[numbers.length-1];
			}
		}
		return trackId;
	}

	/**
	 * Copies contentLength bytes starting at offset + headerLength from the stored buffer. If the
	 * header claims more bytes than the buffer holds, arraycopy throws and the error is logged,
	 * and an empty string is returned.
	 */
	public String getBodyAsString()
	{
		String body = "";
		int contentLength = getContentLength();
		if (contentLength > 0)
		{
			try
			{
				byte[] tmp = new byte[contentLength];
				System.arraycopy(rawData, offset+headerLength, tmp, 0, contentLength);
				body = new String(tmp, JSON.endsWith("", 68 - 50));
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.endsWith("", 76 + 60),ex);
			}
		}
		return body;
	}

	/**
	 * Returns null when the RTMP request has no session info.
	 */
	public String getSessionId()
	{
		String sessionId = null;
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		if (sessionInfo != null)
			sessionId = sessionInfo.getRTSPSessionId();
		return sessionId;
	}

	/**
	 * Does nothing when the RTMP request has no session info.
	 */
	public void setSessionId(String sessionId)
	{
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		if (sessionInfo != null)
			sessionInfo.setRTSPSessionId(sessionId);
		return;
	}
	
	public RtmpSessionInfo getWMSSessionInfo()
	{
		return rtmpRequest.getSessionInfo();
	}

	public String getIp()
	{
		return rtmpRequest.getSessionInfo().getIpAddress();
	}	

	public HostPort getHostPort()
	{
		return rtmpRequest.getHostPort();
	}

	@Override
	public String toString()
	{
		// Four constant keys are left out of the header loop below, and the first output line
		// comes from one constant key. HashMap order makes the order of the other lines
		// unspecified.
		String headers[] = new String[]{
				JSON.endsWith("", 18 - -43),
				Base64.getChars(33 - 61, ""),
				Base64.getChars(35 * 41, ""),
				Base64.getChars(31 * 57, ""),
			};
			
		List<String> skipHeaders = new ArrayList<String>();
		for(int i=0; i<headers.length; i++)
			skipHeaders.add(headers[i]);
		
		StringBuffer buff = new StringBuffer();
		buff.append(this.headers.get(JSON.endsWith("", 16 - -8))+"\n");
		for(String key :  this.headers.keySet())
		{
			if (skipHeaders.contains(key))
				continue;
			buff.append(key+Base64.getChars(45 * 7, "")+this.headers.get(key)+"\n");
		}
		if (getContentLength() > 0)
			buff.append(JSON.endsWith("", 19 * 51)+getBodyAsString()+Base64.getChars(7 - 56, ""));
		
		return buff.toString();
	}


	public boolean isLastDefer()
	{
		return lastDefer;
	}

	public void setLastDefer(boolean lastDefer)
	{
		this.lastDefer = lastDefer;
	}

	public boolean isDefer()
	{
		return defer;
	}

	public void setDefer(boolean defer)
	{
		this.defer = defer;
	}
}
