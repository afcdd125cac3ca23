/*
 * Splits bytes arriving from a client into complete messages on numbered channels and sends each
 * finished message to a media stream, to a control handler or to request-function dispatch.
 * Framing depends on client.getProtocol(). When it is 4, a WOWZSession parses each header.
 * Otherwise a one-byte basic header selects the header length and the channel id. Per-channel
 * AMFObj accumulators live in the client's request list and persist between calls. An incomplete
 * tail is saved on the client with setLeftOverData and merged back at the start of the next call,
 * and unfinished RequestFunctions are likewise parked in the client's partial-function map.
 */
package com.lanteza.wms.request;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZProtocolMsgResponse;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RequestProcessData
{
    /**
     * Margin used to detect a 24-bit timecode wrap on full (12-byte) headers. The low 24 bits of
     * the absolute timecode must be at most 250, and the new timecode at least 2^24 - 250 =
     * 16776966.
     */
    public static final long TIMEROLLOVERSLOP = 250L;
    
    /**
     * A byte range to parse: from index up to myDataLen. myDataLen is an exclusive end offset into
     * myData, not a count, since the loop computes remaining bytes as myDataLen - index.
     */
    public static class ContentChunk
    {
        public byte[] myData = null;
        public int myDataLen = 0;
        public int index = 0;
    }
    
    /**
     * Logs, then closes the client's IoSession if it has one and removes the client from the vhost
     * by id. Nothing is closed or removed when vhost is null. Callers keep parsing after this
     * returns, because it does not stop the read loop.
     */
    protected static void killConnection(IVHost vhost, Client client)
    {
    	WMSLoggerFactory.getLogger(RequestProcessData.class).info(JSON.endsWith("", 36 - -17)+client.getClientId());
    	if (vhost == null || client == null)
    		return;
    	
    	IoSession ioSession = client.getIoSession();
    	if (ioSession != null)
    	{
    		try
    		{
    			// Close failures are swallowed so that removal from the vhost still happens.
    			ioSession.close();
    		}
    		catch(Exception ex)
    		{}
    	}

    	vhost.removeClient(client.getClientId());
    }
    
    /**
     * Dispatches a complete function on its own, in a fresh one-element list, and removes it from
     * the shared list so it is neither dispatched again nor parked as partial at the end of
     * processNextRequest. A partial function is left in the list untouched.
     */
    public static void flushFunction(IVHost vhost, Client client, List functions, RequestFunction functionFinal)
    {
    	if (functionFinal.isPartial() == false)
    	{
    		List functionList = new ArrayList();
        	functionList.add(functionFinal);
        	RequestProcessFunctions.processFunctions(vhost, client, functionList);
        	functions.remove(functionFinal);
        	client.touch();
    	}
    }

    /**
     * New bytes occupy inputBuffer's backing array from index for myDataLen bytes. functions
     * collects RequestFunctions across the call. Exceptions are logged and not rethrown, and the
     * buffer is released in every case.
     */
    public static void processNextRequest(IVHost vhost, Client client, ByteBuffer inputBuffer, int index, int myDataLen, List functions)
    {
        boolean errorFlag = false;
        
    	try
    	{
    		// Leftover state is read and then cleared at once. If this call consumes everything,
    		// nothing stale remains; if not, the state is saved again after the loop.
    		byte[] leftOverData = client.getLeftOverData();
    		int leftOverMissing = client.getLeftOverMissing();
    		int leftOverCID = client.getLeftOverCID();
    		client.clearLeftOverData();
    		
    		// Parsing reads the backing array by explicit offsets, so the buffer position only
    		// matters to later users of the buffer.
    		inputBuffer.position(0); // make sure this gets reset
    		
    		int bufferBase = index;
    		byte[] bufferData = inputBuffer.array();
    		ContentChunk[] contentChunks = null;
    		
    		if (leftOverData != null)
            {
    			// leftOverMissing is how many more bytes the saved piece needs. When the new data
    			// covers that count, chunk 0 is the saved bytes plus exactly the missing bytes,
    			// and the rest is parsed in place. Example: 5 saved, 7 missing, 20 new at base 0
    			// gives a 12-byte chunk 0, then chunk 1 runs from index 7 to end 20.
    			if (leftOverMissing > 0 && leftOverMissing <= myDataLen)
	    		{
	    			contentChunks = new ContentChunk[leftOverMissing < myDataLen ? 2 : 1];
		            
	    			contentChunks[0] = new ContentChunk();
	    			contentChunks[0].myDataLen = leftOverMissing+leftOverData.length;
	    			contentChunks[0].myData = new byte[contentChunks[0].myDataLen];
	    			
		            System.arraycopy(leftOverData, 0, contentChunks[0].myData, 0, leftOverData.length);
		            System.arraycopy(bufferData, bufferBase, contentChunks[0].myData, leftOverData.length, leftOverMissing);
		            
		            if (contentChunks.length > 1)
		            {
		            	contentChunks[1] = new ContentChunk();
		            	contentChunks[1].myDataLen = bufferBase+myDataLen;
		            	contentChunks[1].myData = bufferData;
		            	contentChunks[1].index = bufferBase+leftOverMissing;
		            }
	    		}
	    		else
	    		{
	    			// Reached when nothing specific is missing (0) or the new data is too short.
	    			// All new bytes are appended to the saved ones. Example: 5 saved, 30 missing,
	    			// 20 new gives a 25-byte array that still ends incomplete and is saved again.
	    			contentChunks = new ContentChunk[1];
	    			contentChunks[0] = new ContentChunk();
	    			
	    			contentChunks[0].myDataLen = leftOverData.length+myDataLen;
	    			contentChunks[0].myData = new byte[contentChunks[0].myDataLen];
	    			
		            System.arraycopy(leftOverData, 0, contentChunks[0].myData, 0, leftOverData.length);
		            System.arraycopy(bufferData, bufferBase, contentChunks[0].myData, leftOverData.length, myDataLen);
	    		}
            }
    		else
    		{
    			// With no leftover, the new bytes are parsed directly in the input array without
    			// copying. The end offset is base plus length.
    			contentChunks = new ContentChunk[1];
    			contentChunks[0] = new ContentChunk();
    			contentChunks[0].myDataLen = bufferBase+myDataLen;
            	contentChunks[0].myData = bufferData;
            	contentChunks[0].index = bufferBase;
    		}
    		
    		// Functions left partial by the previous call are put back into functions and into
    		// this map, keyed by channel id. The client's copy is cleared, and the functions still
    		// partial are stored back after the loop.
    		Map partialFunctionsMap = new HashMap();
            Iterator i;
            
            Map partialFunctions = client.getPartialFunctions();
            
            i = partialFunctions.keySet().iterator();
            while(i.hasNext())
            {
                Integer wmsNumber = (Integer) i.next();
                partialFunctionsMap.put(wmsNumber, partialFunctions.get(wmsNumber));
                functions.add(partialFunctions.get(wmsNumber));
            }
            
            client.clearPartialFunctions();
                        
            // Per-channel AMFObj list, indexed by channel id and owned by the client. Unused slots
            // hold null.
            List chunkArray = client.getReqAMFObjs();
            
            IApplicationInstance appInstance = client.getAppInstance();
            MediaStreamMap streams = null;
            if (appInstance != null)
                streams = appInstance.getStreams();
            
            // Local copy of the incoming piece size. A type 1 message updates it here and on the
            // client, so later pieces in the same call use the new size.
            int receiveChunkSize = client.getReceiveChunkSize();
            
            // stream and lastStreamSrc skip a repeat stream lookup for consecutive media messages
            // with the same src. lastCid skips the channel lookup when consecutive pieces share a
            // channel.
            IMediaStream stream = null;
            int lastStreamSrc = -1;
            AMFObj chunk = null;
            int lastCid = -1;
            
            int flashEncVer = client.getProtocol();
        	WOWZSession wowzSession = client.getWowzSession();
            
            // Either one or two ranges. leftOverCID, lastCid and the cached stream carry from the
            // first range into the second.
            for(int c=0;c<contentChunks.length;c++)
    		{
            	myDataLen = contentChunks[c].myDataLen;
            	bufferData = contentChunks[c].myData;
            	index = contentChunks[c].index;
            	
            	// Bytes still missing from the last piece when the loop stops for lack of data. It
            	// is saved as the leftover missing count and reset on every pass, so only the
            	// piece that stopped the loop counts.
            	int writeToCache = 0;
	            while(true)
	            {
	            	// Start of the current header. Each "not enough bytes" exit rewinds here, so
	            	// the whole header is saved and re-parsed once more data arrives.
	            	int lastIndex = index;
	            	int bytesRemaining = myDataLen - index;
	            	int bytesRequested = 0;
	                writeToCache = 0;
	                int fmt = 0;
	                int cid;
	                int src;
	                int type;
	                
	                if (flashEncVer == 4)
	                {
		                WOWZHeader wowzHeader = null;
		                // A saved channel id means the previous call stopped inside that channel's
		                // payload. The continuation has no header, so the channel is reused
		                // directly and the id is cleared so that only the first piece skips header
		                // parsing.
		                if (leftOverCID >= 0)
		                {
		                	cid = leftOverCID;
		                	leftOverCID = -1;
		                }
		                else
		                {
		                	// A null header means the header itself is incomplete, so the loop
		                	// rewinds and stops.
		                	wowzHeader = wowzSession.parseHeader(bufferData, index, bytesRemaining);
		                	if (wowzHeader == null)
		                	{
		                		index = lastIndex;
		                		break;
		                	}
		                	
		                	fmt = wowzSession.getHeaderSize(wowzHeader.flags);
		                	// At most 512 bytes are passed to handleMessage, and the loop waits
		                	// until the header and those bytes are all present.
		                	int chunkSize = Math.min(wowzHeader.size,512);
		                	
		                	if ((index+fmt+chunkSize) > myDataLen)
		                	{
		                		index = lastIndex;
		                		break;
		                	}
		                	
		                	index += fmt;
		                	
		                	WOWZProtocolMsgResponse wpmr = wowzSession.handleMessage(wowzHeader, bufferData, index, chunkSize);
		                	// Action 2 logs and drops the connection, but the current buffer is
		                	// still parsed.
		                	if (wpmr.action == 2)
		                	{
		                		WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.getChars(24 + 2, "")+wpmr.description);
		                		killConnection(vhost, client);
		                	}
		                	
		                	// protocol messages carry no chunk data, skip to the next header
		                	if (wowzHeader.isProtocol)
		                	{
		                		// handleProtocolMessage is called only for protocol headers. Their
		                		// bytes never reach an AMFObj.
		                		if (wowzSession.handleProtocolMessage(wowzHeader, bufferData, index, chunkSize).action == 2)
			                	{
			                		WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.getChars(1152 / 222, "")+wpmr.description);
			                		killConnection(vhost, client);
			                	}
		                		
		                		index += chunkSize;
		                		continue;
		                	}
		                	
		                	cid = wowzHeader.cid;
		                }
		
		                // Same channel lookup as in the other framing. A channel id beyond the
		                // list gets a new AMFObj, and the list is padded with nulls first.
		                if (lastCid != cid)
		                {
		                	// if we did not previously save the obj, get it from the list of previously received objs
		                    chunk = null;
		                    if (cid < chunkArray.size())
		                        chunk = (AMFObj) chunkArray.get(cid);
		                    
		                    if (chunk == null)
		                    {
		                    	chunk = new AMFObj(cid, client.getObjectEncoding());

		                        // add it to the list of received objs so we don't have to redo this every time
		                        while (chunkArray.size() <= cid)
		                            chunkArray.add(null);
		                        chunkArray.set(cid, chunk);
		                    }
		                    
		                    lastCid = cid;
		                }
		                
		                // Header fields are applied only when a header was parsed, so a headerless
		                // continuation keeps the channel's size, type and src. An absolute
		                // timecode replaces the stored one, and any other is added as a delta.
		                if (wowzHeader != null)
	            		{
	                		chunk.setSize(wowzHeader.size);
	                        chunk.setType(wowzHeader.type);
	                        chunk.setSrc(wowzHeader.src);
	                        
	                        if (wowzHeader.isTimecodeAbs)
	                        	chunk.setAbsTimecodeLong(wowzHeader.timecode);
	                        else
	                        	chunk.incAbsTimecode(wowzHeader.timecode);
	            		}
		                
	            		src = chunk.getSrc();
		                type = chunk.getType();
		                
		                // Remaining message bytes equal size minus bytes already buffered. A
		                // negative value logs a hex dump of up to 128 bytes from lastIndex, drops
		                // the connection and reads 0 bytes.
		                int chunkSize = chunk.getSize() - chunk.getByteContainerLevel();
                        if (chunkSize < 0)
                        {
                            String flashVer = client.getFlashVer();
                            if (flashVer == null)
                                flashVer = Base64.getChars(-14 + 40, "");
                            String dataStr = "";
                            int dataStrLen = Math.min(myDataLen-lastIndex,128);
                            if (lastIndex >= 0 && dataStrLen > 0)
                                dataStr = BufferUtils.encodeHexString(bufferData, lastIndex, dataStrLen);

                            WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.endsWith("", 116 + 115)+client.getClientId()+""+flashVer+Base64.getChars(26 - 48, "")+fmt+""+chunk.getByteContainerLevel()+""+dataStr);

                            if (!errorFlag)
                                errorFlag = true;
                            
                            killConnection(vhost, client);
                            chunkSize = 0;
                        }
		                
		                // In this framing the whole remaining message is requested at once rather
		                // than in receiveChunkSize pieces.
		                bytesRequested = chunkSize;
		
		                // the rest of this message arrives with the next buffer
		                if (bytesRequested > myDataLen - index)
		                {
		                	bytesRequested = myDataLen - index;
		                	// Recording the channel lets the next call continue this payload
		                	// without a header.
		                	leftOverCID = cid;
		                }
	                }
	                else
	                {
	                	// parse packet header
	                	fmt = 1;
		                // The top two bits give the full header length, basic byte included: 0x00
		                // is 12, 0x40 is 8, 0x80 is 4 and 0xC0 is 1. Example: byte 0x43 gives fmt
		                // 8 on channel 3.
		                switch (bufferData[index] & 0xC0)
		                {
		                    case 0x00:
		                    {
		                        fmt = 12;
		                        break;
		                    }
		                    case 0x40:
		                    {
		                        fmt = 8;
		                        break;
		                    }
		                    case 0x80:
		                    {
		                        fmt = 4;
		                        break;
		                    }
		                    case 0xC0:
		                    {
		                        fmt = 1;
		                        break;
		                    }
		                    default:
		                    {
		                        String flashVer = client.getFlashVer();
		                        if (flashVer == null)
		                            flashVer = Base64.getChars(33 * 63, "");

		                        String dataStr = "";
		                        int dataStrLen = Math.min(myDataLen-lastIndex,128);
		                        if (lastIndex >= 0 && dataStrLen > 0)
		                            dataStr = BufferUtils.encodeHexString(bufferData, lastIndex, dataStrLen);

		                        WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.endsWith("", 34 - -17)+client.getClientId()+""+flashVer+Base64.getChars(25 * 13, "")+(bufferData[index] & 0xC0)+Base64.getChars(53 * 3, "")+dataStr);

		                        if (!errorFlag)
		                            errorFlag = true;
		                        
		                        killConnection(vhost, client);
		                        break;
		                    }
		                }
		
		                int keepAddingBytes = 0;
		                // The low six bits are the channel id. Values 0 and 1 mean the id
		                // continues in one or two following bytes, as 64 plus their value.
		                // Example: 0x00 then 0x05 gives channel 69.
		                cid = (int) bufferData[index] & 0x3F;
		                if (cid <= 1)
		                {
		                    index++;
		                    keepAddingBytes += cid + 1;
		
		                    // Makes sure the extension bytes are present before reading them.
		                    int checkSize = index + keepAddingBytes;
		                    if (checkSize > myDataLen)
		                    {
		                    	index = lastIndex;
		                    	break;
		                    }
		
		                    cid = 64 + BufferUtils.byteArrayToInt(bufferData, index,keepAddingBytes, true);
		                    // Leaves index on the last extension byte, so the shared index++ below
		                    // steps past it just as it steps past a plain basic byte.
		                    index += keepAddingBytes - 1;
		                }
		                
		                if (lastCid != cid)
		                {
		                	// if we did not previously save the obj, get it from the list of previously received objs
		                    chunk = null;
		                    if (cid < chunkArray.size())
		                        chunk = (AMFObj) chunkArray.get(cid);
		                    
		                    if (chunk == null)
		                    {
		                    	chunk = new AMFObj(cid, client.getObjectEncoding());

		                        // add it to the list of received objs so we don't have to redo this every time
		                        while (chunkArray.size() <= cid)
		                            chunkArray.add(null);
		                        chunkArray.set(cid, chunk);
		                    }
		                    
		                    lastCid = cid;
		                }
		                
		                // Waits for the rest of the header. Without this check, the fixed-offset
		                // reads below could run past the end of the data.
		                if (!(index + (fmt + keepAddingBytes) <= myDataLen))
		                {
		                	index = lastIndex;
		                	break;
		                }
		                
		                index++;
		
		                int dataIndex = 0;
		                long timecode = -1; 
		                // A header of 4 bytes or more carries a 3-byte timecode. 0xffffff flags a
		                // 4-byte extended timecode after the header. The 8-byte form adds a 3-byte
		                // size and 1-byte type, and the 12-byte form adds a 4-byte src. A 1-byte
		                // header reuses all of them from the channel.
		                if (fmt >= 4)
		                {
		                    timecode = BufferUtils.byteArrayToInt(bufferData, index, 3, false);
		                    chunk.setLongTimecode(timecode == 0xffffff);
		                    index += 3;
		                }
		
		                if (fmt >= 8)
		                {
		                    dataIndex = BufferUtils.byteArrayToInt(bufferData, index, 3, false);
		                    index += 3;
		                    chunk.setSize(dataIndex);
		                    chunk.setType(0xff & bufferData[index]);
		                    index++;
		                }
		                
		                if (fmt == 12)
		                {
		                    chunk.setSrc(BufferUtils.byteArrayToInt(bufferData, index, 4, true));
		                    index += 4;
		                }
		                
		                // The extended flag stays on the channel until its message completes, so
		                // continuation pieces with 1-byte headers also read the 4-byte field.
		                if (chunk.isLongTimecode())
		                {
		                	if (!(index + 4 <= myDataLen))
		                	{
			                	index = lastIndex;
			                	break;
			                }
		                	timecode = BufferUtils.byteArrayToLong(bufferData, index, 4, false);
		                    index += 4;
		                }
		                
		                src = chunk.getSrc();
		                type = chunk.getType();
		                
		                // Each piece is at most receiveChunkSize bytes, and fewer when the message
		                // has less left.
		                bytesRequested = receiveChunkSize;
		
		                // A header of 4 bytes or more starts a new message, so any partial bytes
		                // buffered on the channel are discarded.
		                if (fmt >= 4)
		                	chunk.clearByteContainer();
		                int chunkSize = chunk.getSize() - chunk.getByteContainerLevel();
		                if (chunkSize < 0)
		                {
		                    String flashVer = client.getFlashVer();
		                    if (flashVer == null)
		                        flashVer = Base64.getChars(-29 - -33, "");

		                    String dataStr = "";
		                    int dataStrLen = Math.min(myDataLen-lastIndex,128);
		                    if (lastIndex >= 0 && dataStrLen > 0)
		                        dataStr = BufferUtils.encodeHexString(bufferData, lastIndex, dataStrLen);

		                    WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.getChars(-42 - -36, "")+client.getClientId()+""+flashVer+Base64.getChars(14 + 48, "")+fmt+""+chunk.getByteContainerLevel()+""+dataStr);

		                    if (!errorFlag)
		                        errorFlag = true;
		                    
		                    killConnection(vhost, client);
		                    chunkSize = 0;
		                }
		                
		                if (bytesRequested > chunkSize)
		                	bytesRequested = chunkSize;
		
		                // If the piece is not all present, the number of bytes still needed is
		                // kept and the loop rewinds, so the header and partial payload are saved
		                // together. Example: 128 requested with 50 present gives writeToCache 78.
		                if (!(index + bytesRequested <= myDataLen))
		                {
		                	writeToCache = bytesRequested - (myDataLen - index); 
		                	index = lastIndex;
		                	break;
		                }
		                
		                // A 1-byte header has no timecode field, so the channel's stored value is
		                // used. Otherwise the value is stored as the channel's delta, except for
		                // 12-byte and extended headers.
		                if (timecode == -1)
		                	timecode = chunk.getTimecode();
		                else
		                {
		                	if ((fmt < 12 && !chunk.isLongTimecode()))
		                		chunk.setTimecode(timecode);
		                }
		                
		                // The absolute timecode changes only on the first piece of a message.
		                // Extended values are set directly, 12-byte values are absolute, and
		                // shorter headers add deltas.
		                if (chunk.isByteContainerEmpty())
		                {
		                	long lastTimecode = chunk.getAbsTimecode();
		                	String debug = "";
		                	if (chunk.isLongTimecode())
		                	{
		                		chunk.setAbsTimecodeLong(timecode);
		                		debug = Base64.getChars(393/58, "");
		                	}
		                	else if (fmt == 12)
		                	{
		                		// jump is the part above 24 bits and abs24 the low 24 bits.
		                		// Example: absuat 0x1000010 gives jump 16777216 and abs24 16. With
		                		// timecode 16777000, absuat becomes 16777216 - 16777216 + 16777000
		                		// = 16777000, placing the late timestamp before the wrap instead
		                		// of nearly 2^24 ahead.
		                		long absuat = chunk.getAbsTimecode();
		                		long jump = absuat & ~0xffffffL;
		                		long abs24 = absuat & 0x00000000ffffffL;
		                		if (jump > 0 && abs24 <= TIMEROLLOVERSLOP && timecode >= ((1<<24) - TIMEROLLOVERSLOP))		// timeroll-over
		                		{
		                			absuat = jump - (1<<24) + timecode;
		                			chunk.setAbsTimecodeLong(absuat);
		                			debug = Base64.getChars(39*57, "");
		                			WMSLoggerFactory.getLogger(RequestProcessData.class).warn(JSON.endsWith("", 3 + 73)+jump+JSON.endsWith("", 55 + 115)+abs24+Base64.getChars(-17 + 53, "")+timecode+Base64.getChars(1131/234, "")+absuat);
		                		}
				                else {
				                	chunk.setAbsTimecodeShort(timecode);
				                	// If the previous absolute timecode was 0, the first full
				                	// header also seeds the channel's delta timecode.
				                	if (lastTimecode == 0)
				                		chunk.setTimecode(timecode);
				                	debug = JSON.endsWith("", 3*55);
				                }
		                	}
		                	else
		                	{
		                		chunk.incAbsTimecode(timecode);
		                		debug = Base64.getChars(105-11, "");
		                	}
		                }
	                }
	            	                
	                List chunkList = null;
	                
	                // A running per-client piece count. It is stamped on the channel so the check
	                // below can tell which channels this piece did not touch.
	                long counter = client.incAndGetLastReqChunkCounter();
	                
	                AMFObjChunk obj = null;
	                
	                chunk.addChunk(bufferData, index, bytesRequested);
	                chunk.incByteContainerLevel(bytesRequested);
	                chunk.setChunkCounter(counter);
	                
	                // When the buffered bytes reach the message size, the pieces are taken, obj is
	                // set to the first piece (control messages read from it), and the channel is
	                // reset for its next message.
	                boolean canPlay = chunk.isByteContainerFull();
	                
	                if (canPlay)
	                {
	                    chunkList = chunk.getChunks();
	                    for (Iterator ci = chunkList.iterator();ci.hasNext();)
	                    {
	                    	obj = (AMFObjChunk) ci.next();
	                    	break;
	                    }
	                    
	                    chunk.clearByteContainer();
	                    chunk.setLongTimecode(false);
	                }
	                
	                // On every 100th piece, buffered bytes are summed for channels with id above
	                // 63 that this piece did not touch. If a positive client limit is exceeded,
	                // the connection is dropped.
	                if ((counter % 100)==0)
	                {
	                	long totalbytes = 0;
	                	long maximumPendingReadBytes = 0;
	                	long maximumChunkCounterDelta = 0;
	                	for(Iterator chitr=chunkArray.iterator(); chitr.hasNext();)
	                	{
	                		AMFObj obj2 = (AMFObj)chitr.next();
	                    	if (obj2 == null)
	                    		continue;
	                    	long obj2ByteCLevel = obj2.getByteContainerLevel();
	                    	if (obj2ByteCLevel <= 0)
	                    		continue;
	                    	totalbytes += obj2ByteCLevel;
	                    	if (obj2.getChunkCounter() == counter)
	                    		continue;
	                    	if (obj2.getId() <= 63)
	                    		continue;
	                    	
	                    	long chunkCounterDelta = counter - obj2.getChunkCounter();
	                    	if (chunkCounterDelta > maximumChunkCounterDelta)
	                    		maximumChunkCounterDelta = chunkCounterDelta;
	                    	maximumPendingReadBytes += obj2ByteCLevel;
	                	}
	                	
	                	long maximumReadBytes = client.getMaximumPendingReadBytes();
	                	if (maximumReadBytes > 0 && maximumPendingReadBytes > maximumReadBytes)
	                	{
	                		String flashVer = client.getFlashVer();
	                        if (flashVer == null)
	                            flashVer = Base64.getChars(920/174, "");
	
	                		WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.endsWith("", 649 / 174)+client.getClientId()+""+flashVer+JSON.endsWith("", 37*3)+type+JSON.endsWith("", 92-82)+chunk.getSize()+Base64.getChars(868/156, "")+maximumPendingReadBytes+""+maximumReadBytes);
	                		killConnection(vhost, client);
	                	}
	                }
	                	
	                if (canPlay)
	                {
	                    // Audio (8), video (9) and data (18, 15) messages with a positive src go
	                    // to the stream for that src. A stream is kept only when it has no client
	                    // or belongs to this client; otherwise the cached src is reset.
	                    if ((type == 8 || type == 9 || type == 18 || type == 15) && src > 0)
	                    {
	                        if (src != lastStreamSrc)
	                            stream = streams.getStream(client, src);

	                        if (stream != null)
	                        {
	                            IClient audioClient = stream.getClient();
	                            if (audioClient == null || audioClient.getClientId() == client.getClientId())
	                                ;	// ok
	                            else
	                                stream = null;
	                        }
	                        
	                        if (stream != null)
	                        {
	                        	lastStreamSrc = src;
	                        	int chunkSize = chunk.getSize();
		                        if (type == 8)
		                        {
		                            stream.setAudioSize(chunkSize);
		                            stream.setAudioTC(chunk.getAbsTimecode());
		                            stream.setHeaderSize(fmt);
		                            stream.startAudioPacket();
		                            for(Iterator ci = chunkList.iterator();ci.hasNext();)
		                            {
		                            	AMFObjChunk buffChunk = (AMFObjChunk)ci.next();
		                            	
		        	                    stream.addAudioData(buffChunk.buffer, buffChunk.offset, buffChunk.len);
		                            }
		                        }
		                        else if (type == 9)
		                        {
		                            stream.setVideoSize(chunkSize);
		                            stream.setVideoTC(chunk.getAbsTimecode());
		                            stream.setHeaderSize(fmt);
		                            stream.startVideoPacket();
		                            for(Iterator ci = chunkList.iterator();ci.hasNext();)
		                            {
		                            	AMFObjChunk buffChunk = (AMFObjChunk)ci.next();
		                            	
		        	                    stream.addVideoData(buffChunk.buffer, buffChunk.offset, buffChunk.len);
		                            }
		                        }
		                        else if (type == 18 || type == 15)
		                        {
		                            stream.setDataType(type);
		                            stream.setDataSize(chunkSize);
		                            stream.setDataTC(chunk.getAbsTimecode());
		                            stream.setHeaderSize(fmt);
		                            stream.startDataPacket();
		                            for(Iterator ci = chunkList.iterator();ci.hasNext();)
		                            {
		                            	AMFObjChunk buffChunk = (AMFObjChunk)ci.next();
		                            	
		        	                    stream.addDataData(buffChunk.buffer, buffChunk.offset, buffChunk.len);
		                            }
		                        }
		                        
		                        // Example: a 4000-byte video message with a 12-byte header and
		                        // piece size 128 counts 4000 + 12 + 31 = 4043 bytes.
		                        int bytesIncrement = chunkSize + fmt + chunkSize / receiveChunkSize; // 1 header byte per C-Size chunk
		                        client.incrementMediaInBytes(bytesIncrement);
		                        stream.incrementMediaInBytes(bytesIncrement);
	                        }
	                        else
	                        	lastStreamSrc = -1;
	                    }
	                    
	                    // Types 18 and 15 pass both the stream branch above and the function
	                    // branch below. Type 1 updates the piece size from the first piece's bytes
	                    // and saves it on the client.
	                    if (type != 8 && type != 9)
	                    {
		                    if (type == 1)
		                    {
		                        if (obj != null)
		                        	receiveChunkSize = BufferUtils.byteArrayToInt(obj.buffer, obj.offset);
		                        client.setReceiveChunkSize(receiveChunkSize);
		                    }
		                    else if (type == 3)
		                    {
		                        int bytesRead = 0;
		                        if (obj != null)
		                        	bytesRead = BufferUtils.byteArrayToInt(obj.buffer, obj.offset);
		                    }
		                    else if (type == 4)
		                    {
		                        // Type 4 reads a 2-byte event code. Code 3 carries a stream id at
		                        // offset 2 and a buffer time at offset 6. For stream 0 the
		                        // client's buffer time is set; for any other stream a type 20
		                        // function is built and dispatched at once.
		                        int rpc = 0;
		                        if (obj != null)
		                        	rpc = BufferUtils.byteArrayToInt(obj.buffer, obj.offset, 2);
		                        if (rpc == 3)
		                        {
		                            int streamid = 0;
		                            int newbufftime = 0;
		                            if (obj != null)
		                            {
		                            	streamid = BufferUtils.byteArrayToInt(obj.buffer, obj.offset+2, 4);
		                            	newbufftime = BufferUtils.byteArrayToInt(obj.buffer, obj.offset+6, 4);
		                            }
		                            if (streamid == 0)
		                            {
		                                client.setBufferTime(newbufftime);

		                            } // stream 0
		                            else
		                            {
		                                // A four-item AMF list: a name string, 0.0, an empty item
		                                // and the buffer time as a double.
		                                AMFDataList updatelist = new AMFDataList();

		                                updatelist.add(new AMFDataItem(JSON.endsWith("", 474/139)));
		                                updatelist.add(new AMFDataItem(0.0));
		                                updatelist.add(new AMFDataItem()); // note no opts field sent
		                                updatelist.add(new AMFDataItem((double) newbufftime));

		                                byte[] bytes = updatelist.serialize();

		                                // Addressed to the stream id and tagged with the channel
		                                // id. flushFunction dispatches it now and removes it from
		                                // functions if it is complete.
		                                RequestFunction intfunc = new RequestFunction();
		                                intfunc.setSize(bytes.length);
		                                intfunc.setSrc(streamid);
		                                intfunc.setType(20);
		                                intfunc.setTimecode(chunk.getAbsTimecode());
		                                intfunc.setWmsNumber(cid);
		                                intfunc.addData(bytes, 0, bytes.length);
		                                functions.add(intfunc);
		                                flushFunction(vhost, client, functions, intfunc);
		                            } // (not) stream 0
		                        }
		                        else if (rpc == 6)
		                        {
		                            // Code 6 queues a ResponseFunction with empty bytes on the
		                            // client's response list. Code 7 reports a ping result for the
		                            // 4-byte value at offset 2.
		                            int streamId = 0;
		                            if (obj != null)
		                        		streamId = BufferUtils.byteArrayToInt(obj.buffer, obj.offset+2, 4);
		                            
		                            byte[] bytes = new byte[0];
		                            ResponseFunction intfunc = new ResponseFunction(client);
		                            intfunc.addBytes(bytes);
		                            client.getRespFunctions().add(intfunc);
		                        }
		                        else if (rpc == 7)
		                        {
		                            int streamId = 0;
		                            if (obj != null)
		                        		streamId = BufferUtils.byteArrayToInt(obj.buffer, obj.offset+2, 4);
		                        	client.handlePingResult(streamId, true);
		                        }
		                    }
		                    else if (type == 20 || type == 17 || type == 18 || type == 15 || type == 19 || type == 16)
		                    {
		                        Integer wmsInt = new Integer(cid);
		                        RequestFunction intfunc = (RequestFunction) partialFunctionsMap.get(wmsInt);
		                        
		                        // A message with no size logs a hex dump of its first piece and
		                        // drops the connection.
		                        if (chunk.getSize() <= 0)
		                        {
		                            String flashVer = client.getFlashVer();
		                            if (flashVer == null)
		                                flashVer = Base64.getChars(-29 - -7, "");

		                            String dataStr = "";
		                            if (lastIndex >= 0 && obj != null)
		                                dataStr = BufferUtils.encodeHexString(obj.buffer, obj.offset, obj.len);

		                            WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.getChars(986 / 153, "")+client.getClientId()+""+flashVer+Base64.getChars(53 * 13, "")+type+JSON.endsWith("", -15 - -47)+chunk.getSize()+""+dataStr);

		                            if (!errorFlag)
		                                errorFlag = true;
		                        
		                            killConnection(vhost, client);
		                        }
		                        
		                        boolean newfunc = intfunc == null;
		                        if (!newfunc)
		                            newfunc = true;

		                        if (newfunc)
		                        {
		                            // The function takes the channel's size, src, type, absolute
		                            // timecode, id and header size. It is added to functions only
		                            // when its size is positive.
		                            intfunc = new RequestFunction();
		                            intfunc.setSize(chunk.getSize());
		                            intfunc.setSrc(chunk.getSrc());
		                            intfunc.setType(type);
		                            intfunc.setTimecode(chunk.getAbsTimecode());
		                            intfunc.setWmsNumber(cid);
		                            intfunc.setHeaderSize(fmt);
		                            partialFunctionsMap.put(wmsInt, intfunc);
		                            if (chunk.getSize() > 0)
		                                functions.add(intfunc);
		                        }

		                        if (intfunc != null)
		                        {
		                            // All pieces of the completed message are appended before
		                            // dispatch. The map entry is removed so the function is not
		                            // parked as partial.
		                            for(Iterator ci = chunkList.iterator();ci.hasNext();)
		                            {
		                            	AMFObjChunk buffChunk = (AMFObjChunk)ci.next();
		                            	
		        	                    intfunc.addData(buffChunk.buffer, buffChunk.offset, buffChunk.len);
		                            }

		                            if (canPlay)
		                                partialFunctionsMap.remove(wmsInt);

		                            flushFunction(vhost, client, functions, intfunc);
		                        }
		                        else
		                        {
		                        	WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.getChars(42 + 19, ""));
		                            if (!errorFlag)
		                                errorFlag = true;
		                        }
		                    }
	                    }
	                }

		            // Steps past the payload. Reaching the range end stops the loop with no
		            // leftover.
		            index += bytesRequested;
		            if (index >= myDataLen)
		            	break;
	            }
	            
    			// Unconsumed bytes are saved with writeToCache as the missing count. If everything
    			// was consumed but a headerless continuation is still pending, only its channel id
    			// is saved.
    			if (index < myDataLen)
    			{
    				client.setLeftOverData(bufferData, index, myDataLen - index, writeToCache, leftOverCID);
    			}
    			else if (leftOverCID >= 0)
    				client.setLeftOverData(null, 0, 0, 0, leftOverCID);
    		}

            // Functions still partial move to the client under their channel id and leave the
            // list, so the next call picks them up.
            i = functions.iterator();
            while(i.hasNext())
            {
                RequestFunction intfunc = (RequestFunction) i.next();
                if (intfunc.isPartial())
                {
                    client.addPartialFunction(new Integer(intfunc.getWmsNumber()), intfunc);
                    i.remove();
                }
            }
    	}
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.endsWith("", 55 * 47), ex);
        }
        finally
        {
        	inputBuffer.release(); // must do this here so it gets done on any exception, error, etc.
        }
    }
}
