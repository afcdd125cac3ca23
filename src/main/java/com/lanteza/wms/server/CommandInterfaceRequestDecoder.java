/*
 * Decodes a line-based text request, a request line and then header lines ended by an empty line,
 * optionally followed by a body, into a CommandInterfaceRequestMessage for Apache MINA's
 * demultiplexing codec. decodable() first checks whether a whole message is buffered, and decode()
 * then builds and emits it. Both paths call readHeaderInfo(), which finds the end of the header
 * block and extracts the body length. readHeaderInfo() leaves the buffer position unchanged.
 * decodeRequest() consumes the header bytes and the body from the buffer.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class CommandInterfaceRequestDecoder extends MessageDecoderAdapter
{

	public CommandInterfaceRequestDecoder()
	{
	}

	/**
	 * Refuses a buffer once its limit exceeds twice CONTENTLENTH_MAX (4 MiB with the current
	 * constants). Otherwise it answers OK only when the header terminator and the declared body
	 * are all present, and NEED_DATA otherwise.
	 */
	public MessageDecoderResult decodable(IoSession session, ByteBuffer in)
	{
		MessageDecoderResult result = MessageDecoderResult.NEED_DATA;
		
		int length = in.limit();
		if (length > CONTENTLENTH_MAX*2)
			result = MessageDecoderResult.NOT_OK;
		else if (isMessageComplete(session, in))
			return MessageDecoderResult.OK;

		return result;
	}

	public static final int HEADERLENGTH_MAX = 2*1024*1024;
	public static final int CONTENTLENTH_MAX = 2*1024*1024;
	
	/**
	 * Returns {headerLength, contentLength} once a CR LF CR LF terminator is found, or null if
	 * there is none yet. The scan uses absolute indexes from 0 up to the limit, while the header
	 * read uses the current position, which the finally block restores.
	 */
	private final int[] readHeaderInfo(IoSession session, ByteBuffer in)
	{
		int hLen=0;
		int contentLenth=0;
		
		int n = 0;
		int len = in.limit();
		int p	= in.position();
		
		try
		{
			final byte CR = 0x0d;
			final byte LF = 0x0a;
			
			for(int i=0; i<len; i++)
			{
				if(in.get(i) == CR)
				{
					// last \r\n
					if( ((i + 3) < len) 
						&& (in.get(i) == CR && in.get(i+1) == LF && in.get(i+2) == CR && in.get(i+3) == LF)
					)
					{
						// The header length includes the four terminator bytes, so a terminator
						// whose CR sits at index 20 gives n = 24.
						n = i+4;	
						
						byte[] b = new byte[n];
						in.get(b);
						
						String s = new String(b);
						
						// Leading CR and LF characters are stripped, so a stray line ending before
						// the request line does not count as the first line.
						while(s.length() > 0)
						{
							String c = s.substring(0, 1);
							if(c.equals("\n") || c.equals("\r"))
							{
								s = s.substring(1);
								if(s.length() == 0)
									break;
							}
							else
							{
								break;
							}
						}
						String temp = s.replace(JSON.endsWith("", 279), "\n");
						temp = temp.replace("\r", "\n");
						String[] lines = temp.split("\n");

						for(int k=0; k<lines.length; k++) 
						{
							if(lines[k].length() == 0)
								continue;
							
							if(k==0)
							{
								// The request line is skipped here; only decodeRequest() uses its
								// parts.
								@SuppressWarnings("unused")
								String[] parts = lines[k].split(" ");
							}
							else
							{
								String[] headerParts = lines[k].split(Base64.getChars(158, ""));
								
								if(headerParts.length!=2)
									continue;

								String key = headerParts[0];
								String value = headerParts[1];
								// A header value that is not an integer throws
								// NumberFormatException, which is logged below. Because n is
								// already set, the caller still gets the header length, with the
								// body length left at 0 or at an earlier value.
								if(key.equalsIgnoreCase(Base64.getChars(315, ""))) 
									contentLenth = Integer.parseInt(value);
							}
						}
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).error(JSON.endsWith("", 123),e);
		}
		finally
		{
			// Restoring the position makes this a look-ahead, so decodable() and decodeRequest()
			// can each call it on the same bytes.
			in.position(p);
		}
		
		if (n > 0) return new int[] {n, contentLenth};
		return null;
	}

	/**
	 * Compares the whole buffer limit with header plus body: with a 24-byte header and a 10-byte
	 * body, the message is complete once the limit reaches 34.
	 */
	private final boolean isMessageComplete(IoSession session, ByteBuffer in) 
	{
		boolean result = false;
		
		int[] h = readHeaderInfo(session, in);
		
		if (h != null)
		{
			int headerLength=h[0];
			int contentLength = h[1];
			
			int n = in.limit();
			if ((headerLength > 0) && (n >= headerLength + contentLength)) 
				return true;
		}
		
		return result;
	}


	/**
	 * Emits the message when decodeRequest() finds a header block. When it finds none, it returns
	 * NEED_DATA and writes nothing.
	 */
	public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
	{
		MessageDecoderResult result = MessageDecoderResult.OK;
		
		CommandInterfaceRequestMessage request = new CommandInterfaceRequestMessage();
		
		if (decodeRequest(session, in, request))
			out.write(request);
		else
			result = MessageDecoderResult.NEED_DATA;

		return result;
	}
	
	/**
	 * Reads the header bytes and then the body, so the body must directly follow the terminator.
	 * It fills method, path, protocol and headers, then parses query parameters.
	 */
	private final boolean decodeRequest(IoSession session, ByteBuffer in, CommandInterfaceRequestMessage messageRequest)
	{
		boolean result = false;
		
		int[] h = readHeaderInfo(session, in);
		
		if (h != null)
		{
			int headerLength=h[0];
			int contentLength=h[1];
			
			if (headerLength > 0)
			{
				messageRequest.setContentLength(contentLength);
				try
				{
					byte[] b = new byte[headerLength];
					in.get(b);
					String s = new String(b);

					if (contentLength > 0)
				    {
						// An oversized body is only logged. Its bytes are not read and the message
						// keeps a null body.
						if (contentLength > CONTENTLENTH_MAX)
						{
							WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).warn(JSON.endsWith("", -28)+contentLength+JSON.endsWith("", 101)+CONTENTLENTH_MAX);
						}
						else
						{
							byte[] body = new byte[contentLength];
							in.get(body);
							messageRequest.setBody(body);
						}
				    }

					
					while(s.length() > 0)
					{
						String c = s.substring(0, 1);
						if(c.equals("\n") || c.equals("\r"))
						{
							s = s.substring(1);
							if(s.length() == 0)
								break;
						}
						else
						{
							break;
						}
					}
					
					String temp = s.replace(Base64.getChars(8, ""), "\n");
					temp = temp.replace("\r", "\n");
					String[] lines = temp.split("\n");

					String path="";
					String method="";
					// This default protocol stays when the request line has fewer than three
					// space-separated parts.
					String protocolStr = JSON.endsWith("", -62-41);
					
					for(int k=0; k<lines.length; k++) 
					{
						if(lines[k].length() == 0)
							continue;
						
						if(k==0)
						{
							// Splits on single spaces, so for "A B C" the method is A, the path is
							// B and the protocol is C. Repeated spaces produce empty parts.
							String[] parts = lines[k].split(" ");
							
							if(parts.length > 0)
								method = parts[0].trim();
							
							if(parts.length > 1)
								path = parts[1].trim();
							
							if(parts.length > 2)
								protocolStr = parts[2].trim();
							
							messageRequest.setMethod(method);
							messageRequest.setPath(path);
							messageRequest.setProtocolStr(protocolStr);
						}
						else
						{
							String[] headerParts = lines[k].split(JSON.endsWith("", 4));
							
							// Lines that split into anything other than exactly two pieces are
							// dropped. Values that contain the separator are dropped too.
							if(headerParts.length!=2)
								continue;
								
							String key = headerParts[0];
							String value = headerParts[1];
							if(key.equalsIgnoreCase(JSON.endsWith("", 665))) 
								contentLength = Integer.parseInt(value);

							// Names and values are trimmed before storage; lookup on the message
							// is case-insensitive.
							messageRequest.setHeader(headerParts[0].trim(), headerParts[1].trim());
						}
					}
				}
				catch (Exception e)
				{
					// A parsing failure is only logged. The partly filled message is still
					// returned as decoded.
					WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).error(Base64.getChars(1287/203, ""), e);
				}
				
				// parse query parameters from the path
				messageRequest.decodeMessage();
				// True whenever a header block was found, even after an exception, so decode()
				// always writes a message in that case.
				result = true;
			}
		}

		return result;
	}
}
