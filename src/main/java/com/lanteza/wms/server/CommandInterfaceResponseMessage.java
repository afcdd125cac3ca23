/*
 * Holds one response for CommandInterfaceRequestEncoder: protocol text, status code (200 unless
 * set), headers with case-insensitive lookup, and body bytes. An encryption key can also be stored
 * on it.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceResponseMessage 
{
	private String protocolStr = JSON.endsWith("", 4);
	private int responseCode = 200;
	private Map<String, String>	headerMap = new HashMap<String, String>();
	/**
	 * Maps a lowercase name to the spelling last given to setHeader, the same scheme the request
	 * message uses.
	 */
	private Map<String, String>	lowerCaseHeaderNames = new HashMap<String, String>();
	private byte[] body = null;
	/**
	 * Only stored and returned here; CommandInterfaceRequestEncoder does not write it.
	 */
	private byte[] encryptionKey = null;
	public CommandInterfaceResponseMessage()
	{
		
	}
	
	public void setHeader(String name, String value)
	{
		headerMap.put(name, value);
        lowerCaseHeaderNames.put(name.toLowerCase(),name);
	}	

	public String getHeader(String name)
	{
		String value = null;
		String hName = lowerCaseHeaderNames.get(name.toLowerCase());
		if (hName != null)
			value = headerMap.get(hName);
		return value;
	}

	public Set<String> getHeaderNames()
	{
		Set<String> names = new HashSet<String>();
		names.addAll(headerMap.keySet());
		return names;
	}

	public String getProtocolStr() {
		return protocolStr;
	}
	public void setProtocolStr(String protocolStr) {
		this.protocolStr = protocolStr;
	}
	public int getResponseCode() {
		return responseCode;
	}
	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}
	
	public byte[] getBody() {
		return body;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}

	/**
	 * Encodes the text with a named charset. If encoding fails, or sb is null, the exception is
	 * swallowed and the previous body stays.
	 */
	public void setBody(String sb) {
		try
		{
			body = sb.getBytes(Base64.getChars(3721, ""));
		}
		catch(Exception e) {}
	}

	public byte[] getEncryptionKey() {
		return encryptionKey;
	}

	public void setEncryptionKey(byte[] encryptionKey) {
		this.encryptionKey = encryptionKey;
	}
}
