/*
 * Turns RtmpResponseMessage objects into bytes for a MINA demultiplexing codec. outputHeader
 * writes the protocol and status line, every header entry, an optional content-length line and the
 * blank line that ends the header. encode takes one of two paths. On SSL sessions encodeExpand
 * copies header and body into one auto-expanding buffer. On other sessions the header buffer is
 * put in front of the body buffer list, and that list travels as the extra of a one-byte
 * placeholder buffer inside a FastMinaMessage with the total length.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;

import java.nio.charset.CharsetEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;
import org.apache.mina.transport.socket.nio.FastMinaMessage;
import org.apache.mina.util.CharsetUtil;

public class RtmpResponseEncoder implements MessageEncoder
{
    private static final Set messageTypes;
    private static final byte[] crlf;
    
    static 
    {
        Set set = new HashSet();
        set.add(RtmpResponseMessage.class);
        messageTypes = Collections.unmodifiableSet(set);
        
        crlf = new byte[] {0x0D, 0x0A};
    }
    
    public RtmpResponseEncoder() 
    {
    }
    
    /**
     * Returns out.position() after writing, which counts any bytes already in out as well as the
     * header. A null out gets a local 1 KB buffer that is discarded, so the caller only gets the
     * count. With sendHeader false it returns 0 and writes nothing.
     */
    static public int outputHeader(RtmpResponseMessage response,ByteBuffer out)
    {
        if (out == null)
        {
    		out = ByteBuffer.allocate(1024);
    		out.setAutoExpand(true);
        }

        if (!response.isSendHeader())
        	return 0;
        
        try
        {
    		CharsetEncoder ce = CharsetUtil.getDefaultCharset().newEncoder();

        	// output header
        	out.putString(response.getProtocolStr()+" ", ce);
    		out.putString(String.valueOf(response.getResponseCode()),ce);
    		String codeStr = HTTPUtils.statusCodeToStr(response.getResponseCode());
    		out.putString(" "+codeStr, ce);
    		out.put(crlf);
    		
            for(Iterator<?> entries = response.getHeaders().entrySet().iterator();entries.hasNext();) 
            {
                Map.Entry entry = (Map.Entry) entries.next();

                out.putString((String)entry.getKey(), ce);
                out.putString(Base64.getChars(35 * 33, ""), ce);
                out.putString((String)entry.getValue(), ce);
                out.put(crlf);
            }
            
            // A forced length of 0 or more replaces the body length, and then the length line is
            // written only if it is above 0. Without a forced length, the line is always written,
            // with 0 when sendBody is false. Example: forced 0 writes no line; forced -1 with
            // sendBody false writes 0.
            boolean doCLHeader = false;
            
            long contentLength = 0;
            if (response.isSendBody())
            {
            	contentLength = response.getBodyLength();
            }
            
            long forcedContentLength = response.getForcedContentLength();
            if (forcedContentLength >= 0)
            {
            	contentLength = forcedContentLength;
            	doCLHeader = true;
            }
            
            if ((doCLHeader==false && contentLength >= 0) || (doCLHeader==true && contentLength > 0))
            {
        		out.putString(Base64.getChars(55 + 57, ""), ce);
        		out.putString(String.valueOf(contentLength), ce);
	            out.put(crlf);
            }
            out.put(crlf);
        }
        catch (Exception e)
        {
            // On an exception the stack trace is printed and the position reached is returned, so
            // out may hold a partial header.
            e.printStackTrace();
        }

        return out.position();
    }
    
    public void encodeExpand(IoSession session,Object message,ProtocolEncoderOutput out) throws Exception
    {
        RtmpResponseMessage response = (RtmpResponseMessage) message;
    	
    	// Sized for the body plus 1024 header bytes; auto-expand covers larger headers.
    	ByteBuffer wholeBuf = ByteBuffer.allocate(response.getContentLength()+1024);
		wholeBuf.setAutoExpand(true);

        try
        {
        	outputHeader(response,wholeBuf);

        	int actualSize = 0;
        	
    		if (response.isSendBody())
    		{
    			List<ByteBuffer> rbuffers = response.getBodyList();            
    			for(ByteBuffer buf : rbuffers)
    			{
    				int xpos = wholeBuf.limit()-wholeBuf.position();
    				wholeBuf.put(buf);
    				actualSize += xpos;
    			}
    		}
        	
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
		// Flips so the written bytes are read from the start; the buffer is written even if an
		// exception cut the encoding short.
		wholeBuf.flip();
		out.write(wholeBuf);
    }    
    
    public void encode(IoSession session,Object message,ProtocolEncoderOutput out) throws Exception
    {
    	// The session attribute under this constant key must hold a non-null RtmpSessionInfo, as
    	// it is dereferenced directly.
    	RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.getChars(30 - 11, ""));
    	if (rtmpSessionInfo.isSSL())
    	{
    		encodeExpand(session,message,out);
    		return;
    	}
        
        try
        {
            RtmpResponseMessage response = (RtmpResponseMessage) message;
            ByteBuffer headerBuf = ByteBuffer.allocate(1024);
            headerBuf.setAutoExpand(true);
        	outputHeader(response,headerBuf);
            
        	// Computed before the flip, when position equals the header bytes just written in the
        	// fresh buffer, which is 0 if sendHeader is false.
        	int totalLength = (response.isSendBody() ? response.getContentLength() : 0)+headerBuf.position();
            
    		headerBuf.flip();
    		
    		// The list returned by getBodyList is changed in place: it is cleared when no body is
    		// sent and the header is inserted at its front.
    		List<ByteBuffer> mergedList = response.getBodyList();
    		
    		if (!response.isSendBody())
        	{
        		mergedList.clear();
        	}

            if (response.isSendHeader())
            {
            	mergedList.add(0,headerBuf);
            }
    		
    		// The one zero byte is only a carrier; the header and body buffers travel as the
    		// FastMinaMessage extra with totalLength.
    		ByteBuffer returnBuf = ByteBuffer.allocate(1,false);
    		returnBuf.setExtra(new FastMinaMessage(mergedList,totalLength));
    		returnBuf.put((byte)0);
    		returnBuf.flip();
    		out.write(returnBuf);
    	}
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public Set getMessageTypes()
    {
        return messageTypes;
    }
}
