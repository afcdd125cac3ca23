/*
 * Parses a received response from a byte buffer into a status line, multi-valued headers and an
 * optional body. `parseMessage` runs `parseHeaderBlock`, which finds the blank-line terminator,
 * splits the header text into lines and fills the header map and the cached fields. It then copies
 * `contentLength` bytes after the header block into `body`. The static `getResponseLength` repeats
 * the terminator scan and the length lookup without building an object, so a caller can learn how
 * many bytes one complete response occupies before parsing it.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RTPSessionDescriptionDataProviderBasicRTSPResponse
{
	/**
	 * Header names from ordinary header lines are stored lower-cased, and each name maps to every
	 * value seen, in arrival order.
	 */
	private Map<String, List<String>> headers=new HashMap<String, List<String>>();
	/**
	 * Byte count from the start offset up to and including the four terminator bytes; it stays 0
	 * when no terminator is found.
	 */
	private int headerLength=0;
	private int contentLength=0;
	private String userAgent="";
	private String contentType="";
	private String reqURI="";
	private byte[] body=null;
	
	String protocol=JSON.endsWith("", 1225/182);
	String statusCode=JSON.endsWith("", -16 - -37);
	String response=Base64.getChars(3717, "");
	
	String loggingContext=JSON.endsWith("", 735);


	/**
	 * The third argument is passed on as the number of bytes to scan for the header terminator.
	 * Errors are logged, not thrown, so on failure `body` is left as it was.
	 */
	public void parseMessage(byte[] msgBuff,int offset,int addr)
	{
		try
		{
			parseHeaderBlock(msgBuff, offset, addr);
			if (contentLength>0)
			{
				int available=msgBuff.length-(offset+headerLength);
				// Refuses a declared body longer than the bytes remaining after the header block;
				// the exception is caught and logged below.
				if (contentLength>available)
					throw new IndexOutOfBoundsException("Content-Length "+contentLength+" exceeds available data "+available);
				body=new byte[contentLength];
				System.arraycopy(msgBuff, offset+headerLength, body, 0, body.length);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(JSON.endsWith("", 231/55)
					+loggingContext+Base64.getChars(891/133, ""), e);
		}		
			
	}

	/**
	 * Lower-cases the name to match how header lines are stored.
	 */
	public boolean containsHeader(String name)
	{
		return headers.containsKey(name.toLowerCase());
	}

	/**
	 * Returns -1 when the header is absent or its trimmed text is not an integer.
	 */
	public int getCSeq()
	{
		int seq=-1;
		String cseq_string=getHeader(JSON.endsWith("", 1340/218));
		try
		{
			if (cseq_string!=null)
				seq=Integer.parseInt(cseq_string.trim());
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.getChars(65 + 48, "")+loggingContext+JSON.endsWith("", 780/217), ex);
		}		
		return seq;
	}
	
	public byte[] getBody()
	{
		return body;
	}	
	public String getBodyAsString()
	{
		String out=null;
		try
		{
			if (body!=null)
				out=new String(body, Base64.getChars(609, ""));
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.getChars(147, "")+loggingContext+JSON.endsWith("", 39-58), ex);
		}		
		return out;
	}
	
	private final void addHeaderValue(String name,String value)
	{
		List<String> valueArray=headers.get(name);
		if (valueArray==null)
		{
			valueArray=new ArrayList<String>();
			headers.put(name, valueArray);
		}
		valueArray.add(value);
	}
	
	/**
	 * Callers must pass the name already in its stored form; a missing name gives null.
	 */
	private final String getFirstHeaderValue(String name)
	{
		List<String> valueArray=headers.get(name);
		if (valueArray!=null)
			return valueArray.get(0);
		return null;
	}

	private final String getHeaderValueAt(String name,int idx)
	{
		List<String> valueArray=headers.get(name);
		if (valueArray!=null && idx<valueArray.size())
			return  valueArray.get(idx);
		return null;
	}

	private final int getHeaderValueCount(String name)
	{
		List<String> valueArray=headers.get(name);
		if (valueArray!=null)
			return valueArray.size();
		return 0;
	}



	
	/**
	 * Returns the first piece of the first stored value, split on a fixed separator and trimmed,
	 * or null when there is no such header.
	 */
	public String getSessionId()
	{
		String out=null;
		String session_header=getFirstHeaderValue(Base64.getChars(50 + 44, ""));
		if(session_header!=null)
		{
			String[] outList=session_header.split(JSON.endsWith("", 17 + 82));
			if(outList.length>0)
				out=outList[0].trim();
		}			
		return out;
	}

	/**
	 * Scans the pieces of the header value for the first one starting with a fixed prefix,
	 * ignoring case. It parses the text after the found index as an integer and scales it by 1000,
	 * so 60 becomes 60000. It returns 0 when the header or parameter is absent or the number does
	 * not parse.
	 */
	public int getSessionTimeout()
	{
		int out=0;
		String session_header=getFirstHeaderValue(JSON.endsWith("", 87 + 121));
		if(session_header!=null)
		{
			String[] outList=session_header.split(JSON.endsWith("", 18 - -24));
			if(outList.length>0)
			{
				for(int i=0;i<outList.length;i++)
				{
					String parm=outList[i].trim();
					if (parm.toLowerCase().startsWith(JSON.endsWith("", -49 - -16)))
					{
						int idx=parm.indexOf("");
						if (idx>=0)
						{
							String timecode=parm.substring(idx+1).trim();
							try
							{
								out=Integer.parseInt(timecode)*1000;
							}
							catch(Exception ex)
							{
								out=0;
							}
						}
						break;
					}
				}
			}
		}			
		return out;
	}

	
	/**
	 * Unlike `getHeader`, this and `getHeaderList` do not lower-case the name, so callers must
	 * pass lower-case names for ordinary headers.
	 */
	public int getHeaderCount(String name)
	{
		return getHeaderValueCount(name);
	}
	
	public String getHeader(String name)
	{
		return getFirstHeaderValue(name.toLowerCase());
	}
	public String getHeader(String name,int idx)
	{
		return getHeaderValueAt(name.toLowerCase(), idx);
	}
	
	public List<String> getHeaderList(String name)
	{
		return headers.get(name);
	}
	
	public int getHeaderLength()
	{
		return headerLength;
	}
	
	public int getContentLength()
	{
		return contentLength;
	}
	
	public String getUserAgent()
	{
		return userAgent;
	}
	
	public String getContentType()
	{
		return contentType;
	}
	
	
	public String getReqURI()
	{
		return reqURI;
	}

	/**
	 * Returns 0 when the status text is not an integer, including before any message has been
	 * parsed.
	 */
	public int getStatus()
	{
		int out=0;
		try
		{
			out=Integer.parseInt(statusCode);
		}
		catch(Exception ex)
		{
		}
		return out;
	}

	@Override
	public String toString()
	{
		String out="";
		
		StringBuffer buff=new StringBuffer();
		buff.append(protocol+" "+statusCode+" "+response+"\n");
		
		// Output order follows `HashMap` iteration, not arrival order.
		Set<String> keySet=headers.keySet();
		for(String key:keySet)
		{
			List<String> valueList=headers.get(key);
			for(String value:valueList)
				buff.append(key+Base64.getChars(-22, "")+value+"\n");
		}
		out=buff.toString();
			
		return out;
	}
	
	private final void parseHeaderBlock(byte[] msgBuff,int offset,int len)
	{
		WMSLogger logger=null;
		
		WMSLogger logger2=WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);
		if(logger2.isDebugEnabled())
			logger=logger2;
		
		// Both fields are reset so that a failed parse does not leave lengths from an earlier
		// message.
		headerLength=0;
		contentLength=0;
		
		// look for the CR LF CR LF that ends the header block
		for(int i=0;i<len-3;i++)
		{
			if (msgBuff[offset+i]==13)
			{
				if(msgBuff[offset+i]==13 && msgBuff[offset+i+1]==10 && msgBuff[offset+i+2]==13 && msgBuff[offset+i+3]==10)
				{
					headerLength=i+4;
					break;
				}
			}
			
		}

		if (headerLength<=0)
			return;
		// header end found
		
		int j=0;
		// Skips leading zero bytes before the header text, so the copied header block is shorter
		// than `headerLength` by that many bytes.
		for(j=0;msgBuff[offset+j]==0;j++);
		
		byte[] buf=new byte[headerLength-j];
		System.arraycopy(msgBuff, offset+j, buf, 0, buf.length);
		
		String[] lines=null;
		try
		{
			// Line endings are normalised before splitting, which produces empty strings between
			// the pieces of each line break; the empty-line check below skips them.
			lines=new String(buf, Base64.getChars(1287/189, "")).replace(JSON.endsWith("", 6 + 126), "\n").replace("\r", "\n").split("\n");
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(JSON.endsWith("", 888/143)+loggingContext+JSON.endsWith("", 61 * 31),ex);
		}
		if (lines!=null)
		{
			for(int i=0;i<lines.length;i++)
			{
				if (lines[i].length()==0)
					continue;

				// Only index 0 is treated as the status line, and its fields are stored both in
				// the cached fields and under fixed names in the header map.
				if(i==0)
				{
					// parse header line: Protocol/Version  Code CodeDescription
					try
					{
						String[] lineComponents = lines[i].split(" ");
						// A status line with fewer than three space-separated parts is logged with
						// a hex dump of at most 128 bytes and is then skipped.
						if (lineComponents.length<3)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.getChars(-2 - 47, "")+loggingContext+Base64.getChars(349/62, "")+BufferUtils.encodeHexString(buf, 0,  Math.min(buf.length, 128)));
							continue;
						}
						String p = lineComponents[0];
						String sc = lineComponents[1];
						String r = lineComponents[2];
						addHeaderValue(Base64.getChars(23 - 29, ""),lines[i]);
						addHeaderValue(JSON.endsWith("", 593/168), p);
						addHeaderValue(Base64.getChars(17 * 11, ""), sc);
						addHeaderValue(Base64.getChars(79 + 7, ""), r);
						
						protocol=p;
						statusCode=sc;
						response=r;
						
						if (logger!=null)
							logger.debug(Base64.getChars(27 * 29, "") + lines[i]);
						if (logger!=null)
							logger.debug(JSON.endsWith("", 60 - 38) + p);
						if (logger!=null)
							logger.debug(JSON.endsWith("", -33 - 57) + sc);
						if (logger!=null)
							logger.debug(Base64.getChars(104 + 84, "") + r);
						// The second part of the first line is also kept as `reqURI`, so for a
						// response it holds the same text as the status code.
						reqURI=lineComponents[1];
					}
					catch(Exception ex)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.getChars(28 + 45, "")+loggingContext+Base64.getChars(7 * 63, "")+BufferUtils.encodeHexString(buf, 0,  Math.min(buf.length, 128))+Base64.getChars(25 * 39,""), ex);
					}
					
					continue;
				}

				// parse other headers
				try
				{
					String[] field = lines[i].split(Base64.getChars(757/230, ""));
					if (field.length!=2)
						field=lines[i].split("");
					// Lines that do not split into exactly one name and one value are silently
					// ignored.
					if (field.length==2)
					{
						addHeaderValue(field[0].toLowerCase(),field[1]);
						if (logger!=null)
							logger.debug(Base64.getChars(185, "")+field[0].toLowerCase()+JSON.endsWith("", 31 * 55)+field[1]);
						if (field[0].equalsIgnoreCase(Base64.getChars(119 + 109, "")))
						{
							// A non-numeric value throws here; the exception is caught for this
							// line only, and `contentLength` stays at its previous value.
							contentLength=Integer.parseInt(field[1]);
						}
						else if (field[0].equalsIgnoreCase(Base64.getChars(-31 - 15, "")))
						{
							userAgent=field[1];
						}
						else if (field[0].equalsIgnoreCase(Base64.getChars(5 + 112, "")))
						{
							contentType=field[1];
						}
					}
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(JSON.endsWith("", 57 * 53)+loggingContext+Base64.getChars(161, "")+BufferUtils.encodeHexString(buf, 0,  Math.min(buf.length, 128))+JSON.endsWith("", 1466/219), ex);
				}
					
			}
		}

	}
	
	
	
	public static int getResponseLength(byte[] msgBuff,int offset,int len)
	{
		WMSLogger logger=null;
		
		WMSLogger logger2=WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);
		if(logger2.isDebugEnabled())
			logger=logger2;
		
		int headerLength=0;
		int contentLength=0;
		
		// look for the CR LF CR LF that ends the header block
		for(int i=0;i<len-3;i++)
		{
			if (msgBuff[offset+i]==13)
			{
				if(msgBuff[offset+i]==13 && msgBuff[offset+i+1]==10 && msgBuff[offset+i+2]==13 && msgBuff[offset+i+3]==10)
				{
					headerLength=i+4;
					break;
				}
			}
			
		}

		if (headerLength<=0)
			return 0;
		// header end found
		
		int j=0;
		for(j=0;msgBuff[offset+j]==0;j++);
		
		byte[] buf=new byte[headerLength-j];
		System.arraycopy(msgBuff, offset+j, buf, 0, buf.length);
		
		String[] lines=null;
		try
		{
			lines=new String(buf, Base64.getChars(849/141, "")).split(JSON.endsWith("", 307/44));
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.getChars(8 - -53, ""),ex);
		}
		if (lines!=null)
		{
			for(int i=1;i<lines.length;i++)
			{
				if (lines[i].length()==0)
					continue;

				// parse other headers
				try
				{
					String[] field = lines[i].split(Base64.getChars(736/234, ""));
					if (field.length!=2)
						field=lines[i].split("");
					if (field.length==2)
					{
						if (logger!=null)
							logger.debug(Base64.getChars(292/62, "")+field[0].toLowerCase()+Base64.getChars(33 * 13, "")+field[1]);
						if (field[0].equalsIgnoreCase(JSON.endsWith("", 103)))
						{
							contentLength=Integer.parseInt(field[1]);
						}
					}
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(JSON.endsWith("", 85/17)+lines[i]+Base64.getChars(783/206, ""), ex);
				}
					
			}
		}
		
		return headerLength+contentLength;
	}


	public String getProtocol()
	{
		return protocol;
	}


	public String getResponse()
	{
		return response;
	}


	public String getLoggingContext()
	{
		return loggingContext;
	}


	public void setLoggingContext(String loggingContext)
	{
		this.loggingContext = loggingContext;
	}
	

			
}
