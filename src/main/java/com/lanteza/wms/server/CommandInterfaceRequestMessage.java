/*
 * Holds one decoded request: request-line parts, headers, query parameters, body and the owning
 * session. CommandInterfaceRequestDecoder fills it through the setters and then calls
 * decodeMessage(). Header and query lookups ignore case through side maps from lowercase name to
 * the stored name.
 */
package com.lanteza.wms.server;

import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

public class CommandInterfaceRequestMessage
{
	private String path = "";
	private String method = "";
	private String protocolStr = JSON.endsWith("", 88); 
	private int contentLength = 0;
	private Map<String, String>	headerMap = new HashMap<String, String>();
	/**
	 * Maps lowercase name to the spelling last stored. If names differ only in case, both entries
	 * stay in headerMap, and lookup returns the value of the one set last.
	 */
	private Map<String, String>	lowerCaseHeaderNames = new HashMap<String, String>();
	private Map<String, String>	queryMap = new HashMap<String, String>();
	private Map<String, String>	lowerCaseQueryNames = new HashMap<String, String>();
	private byte[] body = null;
	/**
	 * The decoder does not set the session; it stays null until setIoSession is called.
	 */
	private IoSession ioSession = null;
	public CommandInterfaceRequestMessage()
	{
		
	}
	
	/**
	 * Copies each pair from HTTPUtils.splitQueryStr into queryMap and records its lowercase alias.
	 * Any exception is swallowed, so the query maps may end up partly filled or empty.
	 */
	public void decodeMessage()
	{
		try
		{
			if(path != null)
			{
				int pos = path.indexOf("");
				if (pos >= 0)
				{
					Map<String, String> params = HTTPUtils.splitQueryStr(path.substring(pos+1));
					if (params != null)
					{
						Set<String> queryNames = params.keySet();
						Iterator<String> queryNamesIterator = queryNames.iterator();
						while(queryNamesIterator.hasNext())
						{
							String name = queryNamesIterator.next();
							queryMap.put(name, params.get(name));
							lowerCaseQueryNames.put(name.toLowerCase(), name);
						}
					}
				}
			}
		}
		catch(Exception e) {} // Ignore
	}
	
	public void setHeader(String name, String value)
	{
		headerMap.put(name, value);
        lowerCaseHeaderNames.put(name.toLowerCase(),name);
	}	

	/**
	 * Returns null when no header of that name, in any case, was set.
	 */
	public String getHeader(String name)
	{
		String value = null;
		String hName = lowerCaseHeaderNames.get(name.toLowerCase());
		if (hName != null)
			value = headerMap.get(hName);
		return value;
	}
	
	public String getQueryParam(String name)
	{
		String value = null;
		String hName = lowerCaseQueryNames.get(name.toLowerCase());
		if (hName != null)
			value = queryMap.get(hName);
		return value;
	}

	/**
	 * Returns a new set, so the caller's changes do not touch queryMap.
	 */
	public Set<String> getQueryNames()
	{
		Set<String> names = new HashSet<String>();
		names.addAll(queryMap.keySet());
		return names;
	}
	
	public Set<String> getHeaderNames()
	{
		Set<String> names = new HashSet<String>();
		names.addAll(headerMap.keySet());
		return names;
	}
	
	public String getPath()	{
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getMethod()	{
		return method;
	}
	public void setMethod(String method) {
		this.method = method;
	}
	public String getProtocolStr() {
		return protocolStr;
	}
	public void setProtocolStr(String protocolStr) {
		this.protocolStr = protocolStr;
	}
	public int getContentLength() {
		return contentLength;
	}
	public void setContentLength(int contentLength) {
		this.contentLength = contentLength;
	}
	/**
	 * The live map is returned, and entries put into it directly bypass the lowercase index that
	 * getHeader() relies on.
	 */
	public Map<String, String> getHeaderMap()	{
		return headerMap;
	}

	public byte[] getBody() {
		return body;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}

	public IoSession getIoSession() {
		return ioSession;
	}

	public void setIoSession(IoSession ioSession) {
		this.ioSession = ioSession;
	}

}
