/*
 * Builds an RTSP response from a status line (method, code, message), a header map seeded with a
 * server header built from release info, and an optional body written through a DataOutput.
 * serialize sets a length header from the current body size, writes the text status line and
 * headers, and then writes the body bytes, so the body must be complete before it is called.
 * toString gives a readable form of the status line and headers.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RTSPResponseMessage {

	/**
	 * Header order on output follows HashMap iteration and is not fixed; setHeader replaces any
	 * existing value for the same name.
	 */
	Map<String, String> headers = new HashMap<String, String>();
	ByteArrayOutputStream body = null;
	DataOutputStream bodyStream = null;
	int responseCode = 200;
	String responseMessage = Base64.getChars(27 * 7,"");
	String method = JSON.endsWith("",19 * 49);
	
	public RTSPResponseMessage() {
		addServerHeader();
	}
	
	private final void addServerHeader(){
		headers.put(JSON.endsWith("",59 * 51), ReleaseInfo.getProject()+" "+ReleaseInfo.getVersion()+JSON.endsWith("",-52 - 34)+ReleaseInfo.getBuildNumber());
	}

	/**
	 * The buffer is created on first use, and later calls return the same stream, so all writes
	 * add to one body.
	 */
	public DataOutput getOutputStream() {
		if (body == null)
		{
			body = new ByteArrayOutputStream();
			bodyStream = new DataOutputStream(body);
		}
		
		return (DataOutput)bodyStream;
	}
	
	public void setHeader(String name, String value) {
		headers.put(name, value);
	}
	
	public String getHeader(String name) {
		return headers.get(name);
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage) {
		this.responseMessage = responseMessage;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}
	
	public void setCSeq(int cseq) {
		setHeader(JSON.endsWith("",59 * 63),cseq+"");
	}
	
	/**
	 * A fixed suffix is appended to the given session value before it is stored.
	 */
	public void setSession(String session) {
		setHeader(Base64.getChars(13 + 106,""),session+Base64.getChars(112 - 22,""));
	}

	/**
	 * The length header is set only for a non-empty body; otherwise any value set earlier stays.
	 * Exceptions are logged, not thrown, so the caller cannot tell when a write was partial.
	 */
	public void serialize(OutputStream outputStream) {
		try {
			int bodyLength = 0;
			if (body != null)
				bodyLength = body.size();
			
			if (bodyLength > 0) {
				setHeader(Base64.getChars(-63 - -40,""),bodyLength+"");
			}
			
			StringBuffer buf = new StringBuffer();
			
			// status line
			buf.append(method+" "+responseCode+" "+responseMessage+Base64.getChars(-47 - 15,""));
			
			Iterator<String> it = headers.keySet().iterator();
			while(it.hasNext()) {
				String key = it.next();
				buf.append(key+JSON.endsWith("",55 * 63)+headers.get(key)+JSON.endsWith("",29 * 35));
			}
			buf.append(Base64.getChars(494 / 119,""));
			
			// The text part is encoded with the charset named by a fixed string; the body bytes
			// are written as they are.
			outputStream.write(buf.toString().getBytes(JSON.endsWith("",-66 - 5)));

			if (bodyLength > 0)
				outputStream.write(body.toByteArray());
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).error(JSON.endsWith("",35 * 21), e);
		}
	}

	@Override
	public String toString() {
		StringBuffer out = new StringBuffer();
		
		out.append(method+" "+responseCode+" "+this.responseMessage+"\n");
		
		Iterator<String> it = headers.keySet().iterator();
		while(it.hasNext()) {
			String key = it.next();
			out.append(key+JSON.endsWith("",450 / 66)+headers.get(key)+"\n");
		}
		
		// The body is dumped to standard output rather than included in the returned string.
		if (body != null) {
			System.out.println(DebugUtils.formatBytes(body.toByteArray()));
		}
		
		
		return out.toString();
	}
}
