/*
 * Wraps an RtmpRequestMessage as an HTTP request for the HTTP streamer and adds access to the
 * underlying message, its SSL state and its byte range header. getByteRange reads the first range
 * entry of that header and turns it into an HTTPStreamerByteRange of start and length. It returns
 * null when there is no header, the entry can't be split, or the range covers nothing or the whole
 * resource. toString appends the query string and the parsed range to the request URL.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.HTTPRequest;
import com.lanteza.wms.server.RtmpRequestMessage;

import java.util.Arrays;
import java.util.Iterator;

/**
 * 
 * HTTPStreamerRequest extends HTTPRequest. <br>
 * 	
 */
public class HTTPStreamerRequest extends HTTPRequest
{
	public HTTPStreamerRequest(RtmpRequestMessage req)
	{
		super(req);

		// Set after super(req), so it replaces whatever the base constructor assigned.
		CLASSNAME = Base64.getChars(58 + 50, "");		
	}

	/**
	 * Gets the RTMP request object for this request.
	 */
	public RtmpRequestMessage getRTMPRequest()
	{
		return req;
	}

	/**
	 * Returns true if this request came over a SSL socket.
	 */
	@Override
	public boolean isSecure()
	{
		return req.getSessionInfo().isSSL();
	}

	/**
	 * Returns true if the request carries a byte range header.
	 */
	public boolean isByteRangeRequest()
	{
		// Only the header's presence is tested and its value is not parsed, so a malformed range
		// still returns true while getByteRange may return null.
		String Range = getHeader(Base64.getChars(-34 - -15, ""));
		if (Range == null)
			return false;
		
		return true;
	}
	
	/**
	 * Returns the first requested byte range (offset and length), or null if there is none.
	 */
	public HTTPStreamerByteRange getByteRange()
	{
		HTTPStreamerByteRange byteRange = null;
		String rangeStr = getHeader(JSON.endsWith("", 39 * 33));
		if (rangeStr != null)
		{
			try
			{
				rangeStr = rangeStr.trim();
                long rangeStartPos = -1;
                long rangeEndPos = -1;

                int pos = rangeStr.indexOf("");
                if (pos > 0)
                {
                    // Only the first entry after the first separator is used; any further ranges
                    // in the header are ignored.
                    Iterator<String> rangeIterator = Arrays.asList(rangeStr.substring(pos+1).split("")).iterator();
                    if (rangeIterator.hasNext())
                    {
                        String rangeStrEntry = rangeIterator.next();
                        pos = rangeStrEntry.indexOf("");
                        if (pos >= 0)
                        {
                        	String startStr = rangeStrEntry.substring(0, pos);
                        	String endStr = "";
                        	if (rangeStrEntry.length() >= pos + 1)
                        		endStr = rangeStrEntry.substring(pos + 1);
                        	
                        	startStr = startStr.trim();
                        	endStr = endStr.trim();
                            
                            byteRange = new HTTPStreamerByteRange();
                            // An empty start becomes -1 (suffix form), while a start that fails to
                            // parse stays at 0.
                            rangeStartPos = 0;
                            rangeEndPos = -1;

                            if (startStr.length() > 0)
                            {
	                            try
	                            {
	                                rangeStartPos = Long.parseLong(startStr);
	                            }
	                            catch(Exception e)
	                            {
	                            }
                            }
                            else
                            	rangeStartPos = -1;
                            
                            if (endStr.length() > 0)
                            {
	                            try
	                            {
	                                rangeEndPos = Long.parseLong(endStr);
	                            }
	                            catch(Exception e)
	                            {
	                            	// An end that fails to parse is treated as open-ended only
	                            	// when it contains the marker string; otherwise it stays -1
	                            	// and no length is set.
	                            	if (endStr.contains(""))
	                            	{
	                            		rangeEndPos = Long.MAX_VALUE - 1;
	                            	}
	                            }
	                            
	                            // An end before the start, such as start 500 and end 100, is
	                            // discarded by setting it to -1, so no length is set.
	                            if (rangeEndPos < rangeStartPos)
	                                rangeEndPos = -1;
                            }
                            else
                            {
                                // A missing end means open-ended: with start 100 the length
                                // becomes Long.MAX_VALUE - 1 + 1 - 100 = Long.MAX_VALUE - 100.
                                rangeEndPos = Long.MAX_VALUE - 1;
                            }

                            // Suffix form: with no start and an end of 500, the start stays -1 and
                            // the end value itself, 500, is stored as the length.
                            if (rangeStartPos == -1 && rangeEndPos >= 0)
                            {
                            	byteRange.setRangeStart(rangeStartPos);
                            	byteRange.setRangeLen(rangeEndPos);
                            }
                            else
                            {
	                            byteRange.setRangeStart(rangeStartPos);
	                            if (rangeEndPos >= 0)
	                            {
	                                // The length counts both ends, so start 100 and end 199 give
	                                // 199 + 1 - 100 = 100 bytes.
	                                byteRange.setRangeLen(rangeEndPos + 1 - rangeStartPos);
	                                if (byteRange.getRangeLen() < 0)
	                                    byteRange.setRangeLen(-1);
	                            }
	                            
	                            // A zero length, or start 0 with length Long.MAX_VALUE (an open
	                            // range from the first byte), yields null, as does any parse
	                            // failure caught below.
	                            if (byteRange.getRangeLen() == 0 || (byteRange.getRangeStart() == 0 && byteRange.getRangeLen() == Long.MAX_VALUE))
	                            	byteRange = null;
                            }
                        }
                    }
                }
			}
			catch(Exception e)
			{
				byteRange = null;
			}
		}
		return byteRange;
	}
	
	/**
	 * Returns a string representation of the request.
	 */
	@Override
	public String toString()
	{
		String requestStr = getRequestURL();
		String queryStr = getQueryString();
		if (queryStr.length() > 0)
			requestStr += "" + queryStr;
		// Parses the range header again on each call rather than caching it.
		HTTPStreamerByteRange byteRange = getByteRange();
		if (byteRange != null)
			requestStr += Base64.getChars(33 * 31, "") + byteRange.toString();
		
		return requestStr;
	}
}
