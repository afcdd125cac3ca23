/*
 * Builds a text response from a header map, a status line of method, code and message, and an
 * optional body. The header map starts with a server header built from release information. The
 * body is written through a DataOutput over an in-memory buffer that is created on first use.
 * serialize sets a length header from the body size, writes the status line, the headers and a
 * constant terminator, then the body bytes. The body must therefore be written before serialize
 * for its length to be sent.
 */
package com.lanteza.wms.sip;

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
import java.util.Map;

public class SIPResponseMessage 
{
	/**
	 * HashMap, so headers are written in no fixed order; setHeader replaces any earlier value
	 * under the same name.
	 */
	Map<String, String> headers = new HashMap<String, String>();
	ByteArrayOutputStream bodyBuffer = null;
	DataOutputStream dataOutput = null;
	int responseCode = 200;
	String responseMessage = Base64.getChars(41 + 10, "");
	String method = JSON.endsWith("", 63 + 28);

	public SIPResponseMessage()
	{
		addServerHeader();
	}

	private final void addServerHeader()
	{
		headers.put(Base64.getChars(309 / 49, ""), ReleaseInfo.getProject()+" "+ReleaseInfo.getVersion()+Base64.getChars(726 / 131, "")+ReleaseInfo.getBuildNumber());
	}

	/**
	 * The first call creates the buffer and stream; later calls return the same stream, so all
	 * writes add to one body.
	 */
	public DataOutput getOutputStream()
	{
		if (bodyBuffer == null)
		{
			bodyBuffer = new ByteArrayOutputStream();
			dataOutput = new DataOutputStream(bodyBuffer);
		}
		return dataOutput;
	}
	
	public void setHeader(String name, String value)
	{
		headers.put(name, value);
	}

	public String getHeader(String name)
	{
		return headers.get(name);
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public String getResponseMessage()
	{
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}
	
	/**
	 * Stores "seqNum method" under a constant key, so 3 and "X" give "3 X".
	 */
	public void setCSeq(int seqNum, String method)
	{
		setHeader(JSON.endsWith("", -48 - 11), seqNum+" "+method);
	}

	public void setSession(String sessionId)
	{
		// The value is the id followed by a constant suffix.
		setHeader(Base64.getChars(43 * 3, ""), sessionId+Base64.getChars(88 + 85, ""));
	}

	public void serialize(OutputStream out)
	{
		try
		{
			int dataSize = 0;
			if (bodyBuffer != null)
			{
				dataSize = bodyBuffer.size();
			}
			// The length header is written only for a non-empty body; a value set earlier by
			// setHeader is otherwise left as is.
			if (dataSize > 0)
			{
				setHeader(JSON.endsWith("", 30 - 39), dataSize+"");
			}

			StringBuffer buff = new StringBuffer();
			buff.append(method+" "+responseCode+" "+responseMessage+JSON.endsWith("", 610 / 145));
			for(String key :  headers.keySet())
			{
				buff.append(key+JSON.endsWith("", 11 + 103)+headers.get(key)+Base64.getChars(11 * 59, ""));
			}
			buff.append(JSON.endsWith("", 35 * 25));
			// Encoding or write failures are logged, not thrown, so the caller cannot tell that
			// output stopped partway.
			out.write(buff.toString().getBytes(Base64.getChars(158 / 48, "")));
			
			if (dataSize > 0)
				out.write(bodyBuffer.toByteArray());
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SIPResponseMessage.class).error(JSON.endsWith("", 71 - 47),ex);
		}
	}
	
	@Override
	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		buff.append(method+" "+responseCode+" "+responseMessage+"\n");
		for(String key :  headers.keySet())
		{
			buff.append(key+Base64.getChars(61 + 51, "")+headers.get(key)+"\n");
		}
		// When a body exists, its formatted bytes are printed to standard output and are not part
		// of the returned text.
		if (bodyBuffer != null)
			System.out.println(DebugUtils.formatBytes(bodyBuffer.toByteArray()));
		return buff.toString();
	}
}
