/*
 * Holds one outgoing request as a command, target, protocol, ordered headers and optional body
 * bytes, and serializes it into a byte array for sending. The `headers` map and the `headerNames`
 * list are kept in step by `addHeader`, so serialization follows the order in which each name was
 * first added. Callers fill the object through the setters and then call `getMessage`.
 * `getMessage` also adds headers to the object itself as a side effect.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPRequest
{

	/**
	 * Holds the current value for each header name; a repeated name overwrites the earlier value.
	 */
	Map<String, String> headers=new HashMap<String, String>();
	/**
	 * Keeps header names in first-insertion order for `toString` and `getMessage`, because
	 * `HashMap` iteration order is unspecified.
	 */
	List<String> headerNames=new ArrayList<String>();
	byte[] content=null;	
	String command=Base64.getChars(27 * 39, "");
	String target="";
	String protocol=Base64.getChars(5 * 21, ""); 
	boolean handled=false;
	boolean authResponse=false;
	boolean initialReq=false;
	String trackId=null;

    /**
     * Builds a new request from this one, always resetting `handled` to false on the copy. The
     * header collections are copied into fresh containers, but the `content` array reference is
     * shared, so changing its bytes affects both objects.
     */
    @Override
	public RTPSessionDescriptionDataProviderBasicRTSPRequest clone()
	{
		RTPSessionDescriptionDataProviderBasicRTSPRequest obj=new RTPSessionDescriptionDataProviderBasicRTSPRequest();
		obj.headers.putAll(headers);
		obj.headerNames.addAll(headerNames);
		obj.content=content;	
		obj.command=command;
		obj.target=target;
		obj.protocol=protocol;
		obj.handled=false;
		obj.authResponse=authResponse;
		obj.initialReq=initialReq;
		obj.trackId=trackId;
		return obj;
	}
	
	/**
	 * Replacing an existing name updates its value but keeps its original position in the output
	 * order.
	 */
	public void addHeader(String name,String value)
	{
		headers.put(name, value);
		if (!headerNames.contains(name))
			headerNames.add(name);
	}
	
	public void addHeaders(Map<String,String> values)
	{
	
		for(String key:values.keySet())
		{
			String value=values.get(key);
			addHeader(key,value);
		}
			
	}
	
	/**
	 * Stores the number as text under a fixed header name, replacing any earlier value.
	 */
	public void setCSeq(int CSeq)
	{
		addHeader(Base64.getChars(496/75, ""),CSeq+"");
	}
	
	public boolean containsHeader(String name)
	{
		return headers.containsKey(name);
	}
	
	public void setContent(byte[] content)
	{
		this.content=content;
	}
	public void setContent(String content)
	{
		// Converts the string using the platform default charset, so the byte count used later as
		// the body length depends on that charset.
		this.content=content.getBytes();
	}
	
	public String getCommand()
	{
		return command;
	}
	
	public void setCommand(String command)
	{
		// Commands are kept upper-cased; a null argument throws here.
		this.command=command.toUpperCase();
	}
	
	public String getTarget()
	{
		return target;
	}
	
	public void setTarget(String target)
	{
		this.target=target;
	}
	
	public String getProtocol()
	{
		return protocol;
	}

	public void setProtocol(String protocol)
	{
		this.protocol=protocol;
	}

	@Override
	public String toString()
	{
		StringBuffer out=new StringBuffer();

		out.append(command+" "+target+" "+protocol+"\n");
		for(String key:headerNames)
		{
			String value=headers.get(key);
			out.append(key+JSON.endsWith("", 38-27)+value+"\n");
		}
		
		return out.toString();
	}
	
	/**
	 * Returns the wire form: request line, then each header in `headerNames` order, then a fixed
	 * terminator, then the raw content bytes. Returns null if any step throws, after logging the
	 * error.
	 */
	public byte[] getMessage()
	{
		byte[] out=null;
		try
		{
			// Recomputed from `content.length` on every call, so repeated calls keep one
			// up-to-date entry rather than adding duplicates.
			if(content!=null)
				addHeader(Base64.getChars(27 * 19, ""),"" + content.length);
			
			// A default header is added only when the caller has not set one, and its value
			// combines `MediaStreamBase.p` with the release version and build number.
			if(!containsHeader(Base64.getChars(21 + 78, "")))
				addHeader(JSON.endsWith("", 931/217), Base64.getChars(3 * 7, "")+MediaStreamBase.p+" "+ReleaseInfo.getVersion()+Base64.getChars(385, "")+ReleaseInfo.getBuildNumber()+""); 
			
			StringBuffer out_buff=new StringBuffer();
			out_buff.append(command+" "+target+" "+protocol+JSON.endsWith("", 23 + 75));
			for(String key:headerNames)
			{
				String value=headers.get(key);
				out_buff.append(key+JSON.endsWith("", 304/75)+value+JSON.endsWith("", 38 - -26));
			}

			out_buff.append(Base64.getChars(-106 + 123, ""));
			byte b1[]=out_buff.toString().getBytes();
			
			// The output is sized to hold both parts exactly; for example, 120 header bytes and a
			// 300-byte body give a 420-byte array.
			int size=b1.length+(content==null?0:content.length);
			out=new byte[size];
			int offset=0;
			System.arraycopy(b1, 0, out, offset, b1.length);
			offset+=b1.length;
			if(content!=null)
				System.arraycopy(content, 0, out, offset, content.length);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPRequest.class).error(Base64.getChars(9 + 39, ""),ex);
		}
		return out;
		
	}
	
	public boolean isHandled()
	{
		return handled;
	}

	public void setHandled(boolean handled)
	{
		this.handled = handled;
	}

	public String getTrackId()
	{
		return trackId;
	}

	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}

	public boolean isAuthResponse()
	{
		return authResponse;
	}

	public void setAuthResponse(boolean authResponse)
	{
		this.authResponse = authResponse;
	}

	public boolean isInitialReq()
	{
		return initialReq;
	}

	public void setInitialReq(boolean initialReq)
	{
		this.initialReq = initialReq;
	}


}
