/*
 * Dispatches completed RequestFunctions for a connection and skips any still marked partial. Data
 * messages (0x12, 0x0F) go to the callback of the stream named by their source. Commands (0x14,
 * 0x11) are routed by their first AMF item: two specific names go to the connection's call
 * results, and other names go to a stream callback or the connection callback. Any other type is
 * only logged with a byte dump.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;
import java.util.List;

public class NetConnectionProcessFunctions
{
	public static void processFunctions(INetConnection conn, List functionList) 
	{							
		MediaStreamMap streams = conn.getStreams();

		int ncID = conn.getNetConnectionId(); 
        int connectionNum = conn.getClientId();		

        int count = 0;
        Iterator iterator = functionList.iterator();
        while(iterator.hasNext())
        {
        	count++;

			RequestFunction inFuncFirst = (RequestFunction)iterator.next();

			if (inFuncFirst.isPartial())
        		continue;

			// data messages
			if (inFuncFirst.getType() == 0x12 || inFuncFirst.getType() == 0x0F)
			{
    			IMediaStream stream = null;
    			int streamSrc = inFuncFirst.getSrc();
    			// Source 0 names no stream, so such data messages are dropped; an unknown stream
    			// id also drops them.
    			if (streamSrc > 0)
    			{
        			stream = streams.getStream(conn, streamSrc);
        			if (stream != null)
        			{
        				stream.handleCallback(inFuncFirst);			
        			}
    			}
			}
			else if (inFuncFirst.getType() == 0x14 || inFuncFirst.getType() == 0x11)
			{
				//receive func
				AMFDataList inFunc = inFuncFirst.getMessage();
				// Messages whose AMF body does not decode are skipped.
				if (inFunc == null)
					continue;
				
				AMFData val1 = inFunc.get(0);

				// Only a string first item is dispatched; any other first item drops the message.
				if (val1.getType() == AMFData.DATA_TYPE_STRING) 
				{
					String methodName = (String)val1.getValue();
					
					//If it is a result, hand it to the call results instead of processing it as a call
					if  (methodName.equals(Base64.getChars(509/130, "")) || methodName.equals(Base64.getChars(1195/177, "")))
					{
						conn.getCallResults().handleResult(conn, inFuncFirst, inFunc);
					}
					else
					{
						//normal server call
						int streamSrc = inFuncFirst.getSrc();
						// A nonzero source sends the call to that stream, while source 0 sends it
						// to the connection itself.
						if (streamSrc > 0)
						{
                			IMediaStream stream = streams.getStream(conn, streamSrc);
                			if (stream != null)
                			{
                				stream.handleCallback(inFuncFirst);
                			}
						}
						else
						{
							conn.handleCallback(inFuncFirst);
						}					
					}
				}
			}					
			else
			{
				WMSLoggerFactory.getLogger(NetConnectionProcessFunctions.class).info(JSON.endsWith("",1115/191) + ncID + "" + connectionNum + Base64.getChars(437/117, "") + DebugUtils.formatBytes(inFuncFirst.getData()) + "\n");
			}
        }
	}

}
