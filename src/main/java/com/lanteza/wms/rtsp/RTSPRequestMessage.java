/*
 * Wraps one RTSP request held as a byte range of a caller-supplied buffer, together with the
 * RTMP-side request it arrived on. The constructor scans the range for the first CRLF CRLF, splits
 * the header bytes into lines, and stores the request-line parts and each header line in a
 * name-to-value map. It also records the method code, request URI and a few header values in
 * fields. Later getters read that map, plus the stored offset and header length, to extract the
 * body. Session, vhost and address calls pass straight through to the RTMP request, and two static
 * helpers parse headers without building an instance.
 */
package com.lanteza.wms.rtsp;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RTSPRequestMessage {
	// Method types
	public static final int METHOD_UNKNOWN = 0;
	public static final int METHOD_DESCRIBE = 1;
	public static final int METHOD_ANNOUNCE = 2;
	public static final int METHOD_GET_PARAMETER = 3;
	public static final int METHOD_OPTIONS = 4;
	public static final int METHOD_PAUSE = 5;
	public static final int METHOD_PLAY = 6;
	public static final int METHOD_RECORD = 7;
	public static final int METHOD_REDIRECT = 8;
	public static final int METHOD_SETUP = 9;
	public static final int METHOD_SET_PARAMETER = 10;
	public static final int METHOD_TEARDOWN = 11;
	public static final int METHOD_GET = 12;
	/**
	 * Header lines are stored under their lower-cased name, and request-line parts under fixed
	 * keys; lookups are case-sensitive, so callers must use those same keys.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	private String requestUri = "";
	private int methodType = METHOD_UNKNOWN;
	/**
	 * Bytes from offset through the end of the blank line that ends the headers; 0 means no
	 * terminator was found and no headers were parsed.
	 */
	private int headerLength = 0;
	private int cseq = 0;
	private String sessionHeader = "";
	private String transportHeader = "";
	/**
	 * The buffer is kept by reference, so getBodyAsString reads whatever the caller's array holds
	 * at the time of the call.
	 */
	private byte[] data = null;
	private int offset = 0;
	private int length = 0;
	private RtmpRequestMessage rtmpRequest = null;
	/**
	 * Both defer flags are only stored and returned here; nothing in this class reads them.
	 */
	private boolean defer = false;
	private boolean lastDefer = false;

	public RTSPRequestMessage(RtmpRequestMessage rtmpRequest, byte[] data, int offset, int length) {
		this.rtmpRequest = rtmpRequest;
		this.data = data;
		this.offset = offset;
		this.length = length;

		// Parsing runs at construction, so every getter sees filled fields as soon as the object
		// exists.
		parseRequest(data, offset, length);
	}

	public void parseRequest(byte[] data, int offset, int length) {
		parseHeaders(data, offset, length);
	}

	public IVHost getVHost() {
		return rtmpRequest.getVHost();
	}
	
	public String getHeader(String name) {
		return headers.get(name);
	}

	/**
	 * Compares the name against twelve fixed strings in order and returns the first match, or
	 * METHOD_UNKNOWN when none match; parseHeaders upper-cases the name before calling this.
	 */
	public int methodNameToType(String methodName) {
		int method = METHOD_UNKNOWN;

		if (methodName.equals(Base64.getChars(98 + 13,""))) {
			method = METHOD_DESCRIBE;
		} else if (methodName.equals(Base64.getChars(6 + 123,""))) {
			method = METHOD_ANNOUNCE;
		} else if (methodName.equals(Base64.getChars(9 * 23,""))) {
			method = METHOD_GET_PARAMETER;
		} else if (methodName.equals(Base64.getChars(59 - -9,""))) {
			method = METHOD_OPTIONS;
		} else if (methodName.equals(JSON.endsWith("",581 / 155))) {
			method = METHOD_PAUSE;
		} else if (methodName.equals(Base64.getChars(29 * 37,""))) {
			method = METHOD_PLAY;
		} else if (methodName.equals(JSON.endsWith("",47 * 7))) {
			method = METHOD_RECORD;
		} else if (methodName.equals(JSON.endsWith("",-9 - -51))) {
			method = METHOD_REDIRECT;
		} else if (methodName.equals(JSON.endsWith("",9 - 21))) {
			method = METHOD_SETUP;
		} else if (methodName.equals(Base64.getChars(336 / 97,""))) {
			method = METHOD_SET_PARAMETER;
		} else if (methodName.equals(JSON.endsWith("",-9 - 56))) {
			method = METHOD_TEARDOWN;
		} else if (methodName.equals(Base64.getChars(9 * 11,""))) {
			method = METHOD_GET;
		}

		return method;
	}
	
	/**
	 * Decodes the whole range without looking for the end of the headers, and turns CR and other
	 * line breaks into newlines, so blank lines are skipped. The first word of the request line is
	 * upper-cased, the second word loses its first character (for example "/live" becomes "live"),
	 * and missing words give "". Header lines are stored only when they split into exactly two
	 * parts. Per-line errors are logged and parsing goes on; if decoding fails, an empty map is
	 * returned.
	 */
	public static Map<String, String> fullParseHeader(byte[] data, int offset, int length) {
		Map<String, String> headers = new HashMap<String, String>();

		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;

		String[] lines = null;
		try {
    		lines = new String(data, offset, length, JSON.endsWith("",11 + 57)).replace(Base64.getChars(1366 / 246,""), "\n").replace("\r", "\n").split("\n");
		}
        catch (Exception e) {
        	WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.getChars(29 * 41,""), e);
        }
		if (lines != null) {

			// Only index 0 is treated as the request line, so if the range starts with a line
			// break, no request-line entries are stored.
			for (int i = 0; i < lines.length; i++) {
				if (lines[i].length() == 0)
					continue;
				else if (i == 0) {	// request line
					try {
						String[] parts = lines[i].split(" ");
						headers.put(Base64.getChars(18 - 11,""), lines[i]);
						headers.put(JSON.endsWith("",23 * 43), parts[0].toUpperCase());
						headers.put(JSON.endsWith("",41 * 61), (parts.length > 1) ? parts[1].substring(1) : "");			// strip off the leading /
						headers.put(Base64.getChars(1630 / 248,""), (parts.length > 2) ? parts[2] : "");

						
						
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.getChars(115 + 47,"")+lines[i]+Base64.getChars(127 + 85,""), e);
					}
				} else {
					try {
						String[] parts = lines[i].split(Base64.getChars(37 * 9,""));
						if (parts.length != 2)
							parts = lines[i].split("");
						if (parts.length == 2)
							headers.put(parts[0].toLowerCase(), parts[1]);
					}
					catch (Exception e) {
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.getChars(9 * 19,"")+lines[i]+Base64.getChars(46 + 116,""), e);
					}
				}
			}
		}

		return headers;
	}
	
	/**
	 * Returns {headerLength, contentLength}, or null when the range has no CRLF CRLF. For example,
	 * "X\r\n\r\n" with length 5 matches at n = 1, giving headerLength 5. contentLength stays 0
	 * when its header is missing; an unparsable value is logged and also leaves it at 0. The scan
	 * stops at the first matching header.
	 */
	public static int[] quickParseHeader(byte[] data, int offset, int length) {
		
		int headerLen = 0;
		int contentLen = 0;
		
		// The bound length - 3 keeps offset+n+3 inside the range.
		for (int n = 0; n < length - 3; n++) {
			if (data[offset+n] == '\r' && data[offset+n] == '\r' && data[offset+n+1] == '\n' && data[offset+n+2] == '\r' && data[offset+n+3] == '\n') {
				// Adding 4 counts the terminator bytes, so the body begins exactly at offset +
				// headerLen.
				headerLen = n + 4;
				break;
			}
		}

		// copy the header to a buffer
		if (headerLen > 0) {
			byte[] headerBuf = null;

			String[] lines = null;
	
			headerBuf = new byte[headerLen];
			System.arraycopy(data, offset, headerBuf, 0, headerLen);
			
			try {
				lines = new String(headerBuf,Base64.getChars(57 * 51,"")).replace(Base64.getChars(49 - 32,""), "\n").replace("\r", "\n").split("\n");
			}
			catch (Exception e) {
	        	WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.getChars(-42 - -10,""), e);
			}
	
			if (lines != null) {
	
				for (int i = 0; i < lines.length; i++) {
					if (lines[i].length() == 0)
						continue;
					else if (i > 0) {
						try {
							String[] parts = lines[i].split(Base64.getChars(49 * 59,""));
							if (parts.length != 2)
								parts = lines[i].split("");
							if (parts.length == 2) {
								if (parts[0].equalsIgnoreCase(JSON.endsWith("",112 + 73))) {
									contentLen = Integer.parseInt(parts[1]);
									break;
								}
							}
						}
						catch (Exception e) {
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.endsWith("",22 - -39)+lines[i]+Base64.getChars(61 * 23,""), e);
						}
					}
				}
			}
			
			int[] headerInfo = new int[2];
			headerInfo[0] = headerLen;
			headerInfo[1] = contentLen;
			return headerInfo;
		}
		
		return null;
	}

	/**
	 * Resets only headerLength and cseq, not the map or the other fields, so a second parseRequest
	 * call adds to the earlier entries. A request line with fewer than three space-separated words
	 * is logged, and methodType and requestUri keep their previous values. Unlike fullParseHeader,
	 * the URI keeps its first character.
	 */
	private final void parseHeaders(byte[] data, int offset, int length) {
		// look for the end of the headers
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;

		headerLength = 0;
		cseq = 0;
		for (int n = 0; n < length-3; n++) {
			if (data[offset+n] == '\r' && data[offset+n] == '\r' && data[offset+n+1] == '\n' && data[offset+n+2] == '\r' && data[offset+n+3] == '\n') {
				headerLength = n + 4;
				break;
			}
		}

		// copy the header to a buffer
		if (headerLength > 0) {
			byte[] headerBuf = null;

			String[] lines = null;

			headerBuf = new byte[headerLength];
			System.arraycopy(data, offset, headerBuf, 0, headerLength);

			try {
				// Splits on a fixed separator string instead of normalizing line breaks the way
				// the static parsers do.
				lines = new String(headerBuf,JSON.endsWith("",45 - -55)).split(Base64.getChars(91 - 11,""));
			}
			catch (Exception e) {
	        	WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.getChars(19 + 52,""), e);
			}

			if (lines != null) {
				for (int i = 0; i < lines.length; i++) {
					if (lines[i].length() == 0)
						continue;
					else if (i == 0) {	// request line
						try {
							String[] parts = lines[i].split(" ");
							if (parts.length >= 3) {
								String methodName = parts[0].toUpperCase();
								headers.put(JSON.endsWith("",43 * 5), lines[i]);
								headers.put(Base64.getChars(112 - 55,""), methodName);
								headers.put(JSON.endsWith("",83 + 99), parts[1]);
								headers.put(JSON.endsWith("",83 + 74), parts[2]);
		
								methodType = methodNameToType(methodName);
		
								if (logger != null) {
									logger.debug(Base64.getChars(33 - 7,"")+lines[i]);
									logger.debug(Base64.getChars(116 - 33,"")+methodName);
									logger.debug(JSON.endsWith("",19 - 6)+parts[1]);
									logger.debug(Base64.getChars(13 + 51,"")+parts[2]);
								}
		
								requestUri = parts[1];
							}
							else {
								WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.endsWith("",35 - -64)+lines[i]);
							}
						} catch (Exception e) {
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.endsWith("",112 - 25)+lines[i]+JSON.endsWith("",7 + 77), e);
						}
					} else {
						try {
							String[] parts = lines[i].split(JSON.endsWith("",17 * 55));
							if (parts.length != 2)
								parts = lines[i].split("");
							if (parts.length == 2) {
								// The entry is stored before the typed checks below, so a
								// non-numeric value for the sequence header stays in the map even
								// though Integer.parseInt throws and the catch only logs it.
								headers.put(parts[0].toLowerCase(), parts[1]);
								if (logger != null) {
									logger.debug(Base64.getChars(3 + 88,"")+parts[0].toLowerCase()+JSON.endsWith("",59 * 35)+parts[1]);
								}
		
								if (parts[0].equalsIgnoreCase(JSON.endsWith("",25 * 63)))
									cseq = Integer.parseInt(parts[1]);
								else if (parts[0].equalsIgnoreCase(JSON.endsWith("",33 - -64)))
									sessionHeader = parts[1];
								else if (parts[0].equalsIgnoreCase(Base64.getChars(120 - 7,"")))
									transportHeader = parts[1];
							}
						}
						catch (Exception e) {
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.getChars(17 * 55,"")+lines[i]+Base64.getChars(63 * 31,""), e);
						}
					}
				}
			}
		}
	}

	/**
	 * Reads a fixed lower-cased key; a missing or non-numeric value yields 0, and callers treat
	 * that as "no body".
	 */
	public int getContentLength() {
		int contentLen = 0;

		String contentLengthHeader = headers.get(JSON.endsWith("",90 + 19));
		if (contentLengthHeader != null) {
			try {
				contentLen = Integer.parseInt(contentLengthHeader);
			} catch (Exception e) {
			}
		}

		return contentLen;
	}

	/**
	 * Falls back to a fixed default string when no request line was stored.
	 */
	public String getMethodString() {
		String methodName = headers.get(Base64.getChars(1356 / 227,""));
		if (methodName == null)
			methodName = JSON.endsWith("",190 - 55);

		return methodName;
	}

	/**
	 * Parses the map entry again instead of using the cseq field; unlike getContentLength, a
	 * non-numeric value throws NumberFormatException to the caller, and a missing header returns
	 * 0.
	 */
	public int getCSeq() {
		int cSeq = 0;

		String cSeqHeader = headers.get(JSON.endsWith("",96 - 13));
		if (cSeqHeader != null)
			cSeq = Integer.parseInt(cSeqHeader);

		return cSeq;
	}

	public int getMethod() {
		return methodType;
	}
	
	/**
	 * Returns the last element of the split header value, or null when that header is absent.
	 */
	public String getTrackId() {
		String trackId = null;
		String temp = headers.get(Base64.getChars(-15 - -16,""));
		
		if (temp != null) {
			String[] parts = temp.split("");
			if (parts.length > 0)
				trackId = parts[parts.length-1];
		}
		return trackId;
	}

	/**
	 * The body starts at offset + headerLength. For example, with length 120 and headerLength 100,
	 * a content length of 30 exceeds the 20 bytes available, so an error is logged and "" is
	 * returned; a content length of 20 copies all 20 bytes. Zero or negative lengths also give "".
	 */
	public String getBodyAsString() {
		String body = "";
		int contentLength = getContentLength();
		if (contentLength > 0 && contentLength > length - headerLength) {
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.endsWith("",39 * 51));
		}
		else if (contentLength > 0) {
			try {
				byte[] bodyBuf = new byte[contentLength];
				System.arraycopy(data, offset+headerLength, bodyBuf, 0, contentLength);
				body = new String(bodyBuf,Base64.getChars(47 * 9,""));
			}
			catch (Exception e) {
	        	WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.endsWith("",39 * 51), e);
			}
		}

		return body;
	}
	
	/**
	 * The id lives on the RTMP session info, so it outlasts this message; the result is null when
	 * there is no session info.
	 */
	public String getSessionId() {
		String sessionId = null;

		RtmpSessionInfo rtmpSessionInfo = rtmpRequest.getSessionInfo();
		if (rtmpSessionInfo != null)
			sessionId = rtmpSessionInfo.getRTSPSessionId();
		
		return sessionId;
	}
	
	/**
	 * When there is no session info, the call does nothing.
	 */
	public void setSessionId(String sessionId) {
		RtmpSessionInfo rtmpSessionInfo = rtmpRequest.getSessionInfo();
		if (rtmpSessionInfo != null)
			rtmpSessionInfo.setRTSPSessionId(sessionId);
	}
	
	public RtmpSessionInfo getWMSSessionInfo() {
		return rtmpRequest.getSessionInfo();
	}
	
	public String getIp() {
		return rtmpRequest.getSessionInfo().getIpAddress();
	}
	
	public HostPort getHostPort() {
		return rtmpRequest.getHostPort();
	}
	
	/**
	 * Prints the stored request line first, then every other header except four excluded keys,
	 * then the body between fixed markers when the content length is positive. The header order
	 * follows HashMap iteration and is not fixed.
	 */
	@Override
	public String toString() {
		String[] exclude = {Base64.getChars(104 + 27,""), JSON.endsWith("",53 * 7), JSON.endsWith("",43 * 11), Base64.getChars(84 - 3,"")};
		
		List<String> excludeList = new ArrayList<String>();
		for(int i=0; i<exclude.length; i++)
			excludeList.add(exclude[i]);

		StringBuffer out = new StringBuffer();
		
		out.append(headers.get(Base64.getChars(-3 - -51,""))+"\n");
		Iterator<String> it = headers.keySet().iterator();
		while(it.hasNext()) {
			String key = it.next();
			if (!excludeList.contains(key))
				out.append(key+Base64.getChars(-6 - 23,"")+headers.get(key)+"\n");
		}
		
		int contentLength = getContentLength();
		if (contentLength > 0) {
			String body = getBodyAsString();
			out.append(JSON.endsWith("",51 * 63)+body+JSON.endsWith("",61 * 23));
		}
		
		return out.toString();
	}

	public boolean isLastDefer() {
		return lastDefer;
	}

	public void setLastDefer(boolean lastDefer) {
		this.lastDefer = lastDefer;
	}

	public boolean isDefer() {
		return defer;
	}

	public void setDefer(boolean defer) {
		this.defer = defer;
	}

}
