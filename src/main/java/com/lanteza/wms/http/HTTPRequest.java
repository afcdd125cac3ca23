/*
 * Wraps a server request message as an HTTP request. The constructor copies the message buffer
 * into a header byte array and a body byte array, parses the header text into a map, and splits
 * the value under one header key into a request URL and a query string whose parameters are parsed
 * at once. Body parameters are parsed only when parseBodyForParams is called, at most once per
 * instance. They go into the same map as the query parameters, so values from both sources collect
 * in one list per name. Other getters read the parsed maps or ask the wrapped message directly.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class HTTPRequest implements IHTTPRequest
{
	protected String CLASSNAME = JSON.endsWith("", 68 + 101);
	
	/**
	 * Content length, port, remote address, SSL flag, path and the method used by isHeadRequest
	 * are read live from this message, not from the parsed headers.
	 */
	protected RtmpRequestMessage req = null;
	/**
	 * Names from header lines after the first are stored lowercased, and getHeader lowercases its
	 * argument, so lookups ignore case. A repeated header keeps only its last value.
	 */
	protected Map<String, String> headerMap = new HashMap<String, String>();
	/**
	 * Each name maps to its values in arrival order, query values first. A name that appeared
	 * without a value maps to an empty list.
	 */
	private Map<String, List<String>> parameters = new HashMap<String, List<String>>();
	private byte[] headerBytes = null;
	private byte[] msgBytes = null;
	/**
	 * Set before any parsing, so an empty or failed body is never parsed again, and the urlDecode
	 * flag of the first call is the one that counts.
	 */
	private boolean bodyParsed = false;
	private String queryString = "";
	private String requestURI = "";
	private String requestURL = "";
	
	public HTTPRequest(RtmpRequestMessage req)
	{
		this.req = req;
		parseMessage(req);
	}
	
	private final void parseMessage(RtmpRequestMessage newmsg)
	{
		ByteBuffer msgBuf = newmsg.getBody();
		int headerLength = newmsg.getHeaderLength();
		int contentLength = 	newmsg.getContentLength();

		headerBytes = new byte[headerLength];
		msgBytes = new byte[contentLength];
			
		// Reading starts at position zero, header bytes first and body bytes right after them,
		// whatever position earlier readers left the buffer at.
		msgBuf.position(0);
		msgBuf.get(headerBytes);
		msgBuf.get(msgBytes);
		
		parseHeaders(headerBytes);
		
		String queryStr = headerMap.get(JSON.endsWith("", 24 - 45));
		if(queryStr != null && queryStr.length() != 0)
		{
			// look for request url params
			int urlParamIdx = queryStr.indexOf("");
			if(urlParamIdx < 0)
				requestURL = queryStr;
			else
			{
				// When no separator is found, queryString stays empty and the parse below yields
				// one empty entry, which is skipped.
				queryString = queryStr.substring(urlParamIdx+1);
				requestURL = queryStr.substring(0,urlParamIdx);
			}
			// Query parameters are always URL-decoded; body parameters are decoded only when the
			// caller asks.
			parseParams(queryString,true);
		}
	}
	
	private final void parseBody(boolean urlDecode)
	{
		if(bodyParsed) 
			return;
		
		bodyParsed = true;
		
		if(msgBytes == null)
			return;
		
		if(msgBytes.length == 0)
			return;	
		
		try
		{
			// The body is decoded to text with a fixed charset before splitting; any failure is
			// logged and leaves the parameters parsed so far.
			parseParams(new String(msgBytes,JSON.endsWith("", 50 - 10)),urlDecode);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME+Base64.getChars(10 - 5,""), e);
		}
	}
	
	@Override
	public void parseBodyForParams(boolean urlDecode)
	{
		parseBody(urlDecode);
	}
	
	@Override
	public void parseBodyForParams()
	{
		parseBody(false);
	}

	/**
	 * On a decoding failure the error is logged and the input is returned unchanged, so a bad
	 * escape keeps the parameter rather than dropping it.
	 */
	private final String urlDecode(String s)
	{
		String decoded = s;
		try
		{
			decoded = URLDecoder.decode(s, Base64.getChars(1109 / 229,""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME+Base64.getChars(71 - 20,"")+s+JSON.endsWith("", 29 * 27), e);
		}
		return decoded;
	}
	
	/**
	 * Splits the text into entries, then splits each entry at its first separator. If the
	 * separator comes first, the key is empty and the entry is dropped. If there is no separator,
	 * the whole entry is a key with no value. An exception stops the remaining entries, but those
	 * already stored stay.
	 */
	private final void parseParams(String parms,boolean urlDecode)
	{
		try
		{
			String keyvals[] = parms.split(Base64.getChars(-19 - -32,""));
			for(int i=0;i<keyvals.length;i++)
			{
				if(keyvals[i].length() == 0)
					continue;
				
				String key = null;
				String val = null;
				int kvidx = keyvals[i].indexOf("");
				if(kvidx > 0)
				{
					key = keyvals[i].substring(0,kvidx);
					val = keyvals[i].substring(kvidx+1);
				}
				else if(kvidx < 0)
				{
					key = keyvals[i];
				}
				// Decoding runs after splitting, so encoded separators inside a key or value do
				// not split it.
				if(key != null && urlDecode)
					key = urlDecode(key);
				if(val != null && urlDecode)
					val = urlDecode(val);
					
				if(key != null)
				{
					List<String> paramList = parameters.get(key);
					if(paramList == null)
					{
						paramList = new ArrayList<String>();
						parameters.put(key, paramList);
					}
					if(val != null)
						paramList.add(val);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME+JSON.endsWith("", 94 + 9), e);
		}
		
	}

	private final void parseHeaders(byte[] headers)
	{
		String headerStr = null;
		String[] headerLines = null;
		boolean isDebug = WMSLoggerFactory.getLogger(HTTPRequest.class).isDebugEnabled();
		try
		{
			headerStr = new String(headers, Base64.getChars(18 + 93,""));
			// One sequence and any lone carriage return are turned into newlines before splitting;
			// the blank lines this can leave are skipped below.
			headerStr = headerStr.replace(JSON.endsWith("", 54 - -54), "\n");
			headerStr = headerStr.replace("\r", "\n");
			headerLines = headerStr.split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME+JSON.endsWith("", 23 * 29), e);
		}
		
		if(headerLines != null)
		{
			for(int i=0;i<headerLines.length;i++)
			{
				if(headerLines[i].length() == 0)
					continue;
		
				// Only index zero is treated as the request line, so if the header text starts
				// with a line break, no request line is parsed at all.
				if(i == 0)
				{
					try
					{
						// The request line is split on single spaces. The first part is stored
						// uppercased, the second without its first character, and the third as is,
						// along with the whole line. Missing second or third parts become empty
						// strings.
						String[] parts = headerLines[i].split(" ");
						headerMap.put(JSON.endsWith("", 452 / 136),headerLines[i]);
						headerMap.put(Base64.getChars(31 * 53,""), parts[0].toUpperCase());
						headerMap.put(Base64.getChars(537 / 118,""), parts.length>1?parts[1].substring(1):"");
						headerMap.put(Base64.getChars(49 - 63,""), parts.length>2?parts[2]:"");
						
						// Keeps the full second token, unlike the map entry. With only one part
						// this throws after the map entries are stored, so the error is logged and
						// requestURI stays empty.
						requestURI = parts[1];
					}
					catch (Exception e) {
						WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME+JSON.endsWith("", 3 * 45)+headerLines[i]+JSON.endsWith("", 27 - -2), e);
					}
				}
				else
				{
					try
					{
						// A line that does not give exactly two parts with either split pattern is
						// ignored.
						String[] hparts = headerLines[i].split(Base64.getChars(110 - 17,""));
						if(hparts.length != 2)
							hparts = headerLines[i].split("");
						if(hparts.length == 2)
						{
							headerMap.put(hparts[0].toLowerCase(), hparts[1]);
						}
					}
					catch (Exception e) {
						WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME+JSON.endsWith("", -21 - -57)+headerLines[i]+Base64.getChars(2 + 121,""), e);
					}
				}
			}
		}
	}

	@Override
	public String getHeader(String headerName)
	{
		return headerMap.get(headerName.toLowerCase());
	}

	@Override
	public int getIntHeader(String headerName)
	{
		// Returns 0 both for a missing header and for one that is not a valid int, so callers
		// can't tell these from a real 0.
		try
		{
			String val = headerMap.get(headerName.toLowerCase());
			if(val == null)
				return 0;
			return Integer.parseInt(val);
		}
		catch (Exception e) {}
		
		return 0;
	}
	
	@Override
	public Set<String> getHeaderNames()
	{
		// Returns a copy, so changing the returned set does not touch the header map.
		Set<String> nameSet = new HashSet<String>();
		nameSet.addAll(headerMap.keySet());
		return nameSet;
	}

	@Override
	public Map<String, String> getHeaderMap()
	{
		Map<String, String> headerMapInner = new HashMap<String, String>();
		headerMapInner.putAll(headerMap);
		return headerMapInner;
	}

	@Override
	public String getMethod()
	{
		return getHeader(Base64.getChars(25 * 25,""));
	}

	@Override
	public String getQueryString()
	{
		return queryString;
	}

	@Override
	public int getContentLength()
	{
		return req.getContentLength();
	}

	@Override
	public String getRequestURI()
	{
		return requestURI;
	}
	
	@Override
	public String getRequestURL()
	{
		return requestURL;
	}

	@Override
	public String getContentType()
	{
		return getHeader(Base64.getChars(1 + 28,""));
	}

	/**
	 * Returns the first value. Returns null both for an unknown name and for a name with no
	 * values. Body parameters appear only after parseBodyForParams.
	 */
	@Override
	public String getParameter(String name)
	{
		List<String> paramList = parameters.get(name);
		if(paramList != null)
		{
			if(paramList.size() > 0)
				return paramList.get(0);
			else
				return null;
		}
		return null;
	}

	@Override
	public Set<String> getParameterNames()
	{
		Set<String> nameSet = new HashSet<String>();
		nameSet.addAll(parameters.keySet());
		return nameSet;
	}

	@Override
	public String[] getParameterValues(String name)
	{
		// Returns null for an unknown name and an empty array for a name that has no values.
		List<String> paramList = parameters.get(name);
		if(paramList != null)
		{
			String[] paramArray = new String[paramList.size()];
			Iterator<String> it = paramList.iterator();
			int i = 0;
			while(it.hasNext())
				paramArray[i++] = it.next();
			return paramArray;
		}
		return null;
	}

	@Override
	public Map<String, List<String>> getParameterMap()
	{
		// Returns the live map, so changes made through it show up in getParameter and the other
		// lookups.
		return parameters;
	}

	@Override
	public InputStream getInputStream()
	{
		// Each call returns a new stream that starts at zero over the same body array.
		return new ByteArrayInputStream(msgBytes);
	}

	@Override
	public String getProtocol()
	{
		return getHeader(Base64.getChars(517 / 112,""));
	}

	@Override
	public String getScheme()
	{
		return Base64.getChars(20 - 19,"");
	}

	@Override
	public String getServerName()
	{
		// Builds the server product name, version and build number; it does not return a host
		// name.
		return MediaStreamBase.p+" "+ReleaseInfo.getVersion()+JSON.endsWith("", 68 - 64)+ReleaseInfo.getBuildNumber();
	}

	@Override
	public int getServerPort()
	{
		return req.getHostPort().getPort();
	}

	@Override
	public String getRemoteAddr()
	{
		return req.getSessionInfo().getIpAddress();
	}

	@Override
	public String getRemoteHost()
	{
		return req.getSessionInfo().getIpAddress();
	}

	@Override
	public boolean isSecure()
	{
		return req.isSSL(); 
	}

	@Override
	public Locale getLocale()
	{
		// The header value is passed whole to the Locale constructor as the language. A fixed
		// default is used when the header is absent.
		String language = getHeader(JSON.endsWith("", 43 * 23));
		if(language == null)
			language = JSON.endsWith("", 103 - 63);
		return new Locale(language);
	}
	
	@Override
	public String getPath()
	{
		return req.getPath();
	}

	@Override
	public byte[] getHeaderBytes()
	{
		return headerBytes;
	}

	@Override
	public byte[] getMsgBytes()
	{
		return msgBytes;
	}

	@Override
	public boolean isHeadRequest()
	{
		boolean retVal = false;
		String method = req.getMethod();
		if(method != null && method.equalsIgnoreCase(JSON.endsWith("", 47 - 29)))
			retVal = true;

		return retVal;
	}
}
