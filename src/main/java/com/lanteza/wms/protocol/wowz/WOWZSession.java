/*
 * Frames outgoing data behind a variable-width header and keeps per-direction message and byte
 * totals for one connection, exchanging those totals with the peer through protocol messages.
 * wrapWrite splits a buffer of fixed 12-byte records into framed messages and brackets each one
 * with sendStart and sendStop. sendStart writes a one-time start message plus receive statistics,
 * and sendStop writes send statistics. writeData and writeHeader raise the send totals,
 * handleMessage raises the receive totals, and parseProtocolMsg stores what the peer reports. All
 * of this state lives in plain fields with no synchronization.
 */
package com.lanteza.wms.protocol.wowz;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.io.OutputStream;

public class WOWZSession
{
	public int				version 	= 0;
	public int				type 		= 0;
	public long				startTime 	= -1L;			// system time when the session was created in ms

	/**
	 * These stay -1 until a start message from the peer is parsed.
	 */
	public int				otherSideSendMsgInterval 	= -1;						// 32 bits
	public int				otherSideSendTimeInterval 	= -1;						// 32 bits, in ms
	public int				otherSideRecvMsgInterval 	= -1;						// 32 bits
	public int				otherSideRecvTimeInterval 	= -1;						// 32 bits, in ms
	
	// send milestones

	public int				sendMsgInterval 	= 250;				// 32 bits
	public int				sendTimeInterval 	= 2500;			// 32 bits, in ms
	/**
	 * Starts at -1, so the first sendStop only records the time and sends no info message.
	 */
	public long				sendLastSentTime 	= -1L;				// 64 bits, system time ms of last info msg about sends
	public long				sendLastSentCount 	= 0L;				// 64 bits, send count at last info msg about sends

	/**
	 * These stay -1 until the peer sends an info message whose direction is 1.
	 */
	public long				sendLastProtocolIndex = -1L;			// 64 bits, index of last msg
	public long				sendLastProtocolTime 	= -1L;			// 64 bits, system time ms of last msg
	public long				sendLastProtocolCount = -1L;			// 64 bits, send count
	public long				sendLastProtocolBytes = -1L;			// 64 bits, bytes

	/**
	 * Incremented before each send info message is built, so the first one carries index 1.
	 */
	public long				sendTotalIndex 		= 0L;				// 64 bits, index of last info msg about sends
	public long				sendTotalCount 		= 0L;				// 64 bits, send count of this session
	public long				sendTotalBytes 		= 0L;				// 64 bits, send bytes of this session
	
	// recv milestones

	public int				recvMsgInterval 	= 250;				// 32 bits
	public int				recvTimeInterval 	= 2500;			// 32 bits, in ms
	public long				recvLastSentTime 	= -1L;				// 64 bits, system time ms of last info msg about recvs
	public long				recvLastSentCount 	= 0L;				// 64 bits, recv count at last info msg about recvs

	public long				recvLastProtocolIndex = -1L;			// 64 bits, index of last msg
	public long				recvLastProtocolTime 	= -1L;			// 64 bits, system time ms of last msg
	public long				recvLastProtocolCount = -1L;			// 64 bits, send count
	public long				recvLastProtocolBytes = -1L;			// 64 bits, bytes

	public long				recvTotalIndex 		= 0L;				// 64 bits, index of last info msg about recvs
	public long				recvTotalCount 		= 0L;				// 64 bits, recv count of this session
	public long				recvTotalBytes 		= 0L;				// 64 bits, recv bytes of this session

	/**
	 * Cleared on the first sendStart call, even if writing the start message then fails.
	 */
	public boolean			sendStartMessage	= true;
		
    public WOWZSession(int version, int type)
    {
    	this.type = type;
    	this.version = version;
    	this.startTime = System.currentTimeMillis();
    }

    /**
     * Decodes one header from buf at offset in the order serializeHeader writes it: flags, type,
     * cid, size, timecode, src. Returns null when length is too short for the flags byte or for
     * the full size that getHeaderSize derives from those flags. Only the header is read; its body
     * of header.size bytes follows it.
     */
    public WOWZHeader parseHeader(byte[] buf, int offset, int length)
    {
    	int bytesNeeded = 0;
    	int headerSize = 0;

    	WOWZHeader header = null;
    	int pos = 0;
    	bytesNeeded = pos+1;
    	if(bytesNeeded>length)
    		return null;
    	byte flags = buf[offset+pos];
    	headerSize = getHeaderSize(flags);
    	// pos is still 0 here, so this checks that the whole header fits in length before any
    	// field after flags is read.
    	if(pos+headerSize>length)
    		return null;
    	header = new WOWZHeader();
    	header.flags = flags;
		pos += 1;
    	header.type = buf[offset+pos];
		pos += 1;

    	if((header.flags & 0x01)==1)
    	{
    		header.cid = BufferUtils.byteArrayToInt(buf, offset+pos, 3);
    		pos += 3;
    	}
    	else
    	{
    		header.cid = buf[offset+pos] & 0xff;
    		pos += 1;
    	}

    	if((header.flags>>1 & 0x01)==1)
    	{
    		header.size = BufferUtils.byteArrayToInt(buf, offset+pos, 3);
    		pos += 3;
    	}
    	else
    	{
    		header.size = BufferUtils.byteArrayToInt(buf, offset+pos, 2);
    		pos += 2;
    	}

    	// Bits 2-3 pick the timecode width: 0 is 1 relative byte, 1 is 3 relative bytes, 2 is 4
    	// absolute bytes, 3 is 8 absolute bytes.
    	switch((header.flags>>2) & 0x03)
    	{
    		case 0:
	    		header.isTimecodeAbs = false;
	    		header.timecode = buf[offset+pos] & 0xff;
	    		pos += 1;
	    		break;
	    	case 1:
	    		header.isTimecodeAbs = false;
	    		header.timecode = BufferUtils.byteArrayToLong(buf, offset+pos, 3);
	    		pos += 3;
	    		break;
	    	case 2:
	    		header.isTimecodeAbs = true;
	    		header.timecode = BufferUtils.byteArrayToLong(buf, offset+pos, 4);
	    		pos += 4;
	    		break;
	    	case 3:
	    		header.isTimecodeAbs = true;
	    		header.timecode = BufferUtils.byteArrayToLong(buf, offset+pos, 8);
	    		pos += 8;
	    		break;
    	}

    	if((header.flags>>4 & 0x01)==1)
    	{
    		header.src = BufferUtils.byteArrayToInt(buf, offset+pos, 4);
    		pos += 4;
    	}
    	else
    	{
    		header.src = buf[offset+pos] & 0xff;
    		pos += 1;
    	}	
    	
    	// The protocol bit adds no bytes; it only marks the body as a protocol message rather than
    	// data.
    	if((header.flags>>5 & 0x01)==1)
    		header.isProtocol = true;
    	
    	return header;
    }

    /**
     * Derives the header length from flags alone. The narrowest form is 7 bytes: flags, type,
     * 1-byte cid, 2-byte size, 1-byte timecode and 1-byte src. Each widened field adds its extra
     * bytes. Example: flags 0x1C (8-byte timecode, 4-byte src) gives 7 + 7 + 3 = 17.
     */
    public int getHeaderSize(int flags)
    {
		int len = 7;
    	if((flags & 0x01)==1)
    		len += 2;
    	if((flags>>1 & 0x01)==1)
    		len += 1;
    	
    	switch((flags>>2) & 0x03)
    	{
    		case 0:
    			break;
    		case 1:
	    		len += 2;
	    		break;
	    	case 2:
	    		len += 3;
	    		break;
	    	case 3:
	    		len += 7;
	    		break;
    	}

    	if((flags>>4 & 0x01)==1)
    		len += 3;
    	
		return len;
    }

    /**
     * Writes a wowmsg header followed by its data
     * @param os OutputStream
     * @param header wowmsg header
     * @param data data to write
     * @param offset offset in data buffer
     * @param length length of data to write
     * @return Number of bytes written for header and data
     */
    public int writeData(OutputStream os, WOWZHeader header, byte[] data, int offset, int length) throws IOException
    {
    	// 20 is the largest possible header, 7 + 2 + 1 + 7 + 3 with every field widened.
    	byte[] headerData = new byte[20];
    	int headerLength = 0;

    	// Protocol messages are kept out of the send totals, so info messages never count
    	// themselves; the byte total adds header.size, not length.
    	if(!header.isProtocol)
    	{
    		sendTotalCount++;
    		sendTotalBytes += header.size;
    	}
    	
    	// header.flags must already match the field values, normally through updateFlags, because
    	// serializeHeader picks each field width from the flags.
    	headerLength = serializeHeader(header, headerData, 0);
		os.write(headerData,0,headerLength);		
		os.write(data, offset, length);
    	headerLength += length;
      	return headerLength;
    }
    
    /**
     * Writes a wowmsg header only
     * @param os OutputStream
     * @param header wowmsg header
     * @return Number of bytes written for header
     */
    public int writeHeader(OutputStream os, WOWZHeader header) throws IOException
    {
    	byte[] headerData = new byte[20];
    	int headerLength = 0;

    	if(!header.isProtocol)
    	{
    		sendTotalCount++;
    		sendTotalBytes += header.size;
    	}
    	
    	headerLength = serializeHeader(header, headerData, 0);
		os.write(headerData,0,headerLength);		
      	return headerLength;
    }

    /**
     * Reads consecutive 12-byte records from data. Each record is a byte whose low 6 bits become
     * cid, a 3-byte timecode treated as absolute, a 3-byte size, a type byte and a 4-byte src,
     * followed by size body bytes. Each complete record goes out as its own framed message between
     * sendStart and sendStop. The loop stops when fewer than 12 bytes remain or a body would run
     * past length, and those trailing bytes are not written. Returns all bytes written, protocol
     * messages included.
     */
    public int wrapWrite(OutputStream os, byte[] data, int offset, int length) throws IOException
    {
    	WOWZHeader header = null;
    	int currentPosition = 0;
    	int outputBytesWritten = 0;
    	
    	while(currentPosition+12<=length)
    	{
    		header = new WOWZHeader();
    		header.cid = data[offset+currentPosition] & 0x3F;
    		currentPosition++;
    		header.timecode = BufferUtils.byteArrayToLong(data,offset+currentPosition, 3);
    		header.isTimecodeAbs = true;
    		currentPosition+=3;
    		header.size = BufferUtils.byteArrayToInt(data,offset+currentPosition, 3);
    		currentPosition+=3;
    		header.type = data[offset+currentPosition] & 0xff;
    		currentPosition++;
    		header.src = BufferUtils.byteArrayToInt(data,offset+currentPosition, 4);
    		currentPosition+=4;
    		
    		if(currentPosition+header.size>length)
    			break;
    		
    		// Widths follow from the record's values; for example, a size of 70000 is over 65535,
    		// so bit 1 is set and size gets 3 bytes.
    		header.updateFlags();

    		outputBytesWritten += sendStart(os);
    		// When sendStop runs after this call, the send total it checks already includes the
    		// message just written.
    		outputBytesWritten += writeData(os, header, data, offset + currentPosition, header.size);
    		outputBytesWritten += sendStop(os);
    		currentPosition += header.size;
    		
    		if(currentPosition >= length)
    			break;
    	}
    	return outputBytesWritten; 
    }
    
    /**
     * Writes the fields in the order parseHeader reads them, taking each width from header.flags
     * rather than from the values, and returns the header length. updateFlags must have run after
     * the last field change.
     */
    private final int serializeHeader(WOWZHeader header, byte[] buffer, int offset)
    {
    	int headerLength = 0;
		buffer[offset+headerLength] = (byte)(header.flags & 0xff);
		headerLength += 1;
		buffer[offset+headerLength] = (byte)(header.type & 0xff);
		headerLength += 1;
		if((header.flags & 0x01)==1)
		{
			BufferUtils.intToByteArray(header.cid, buffer, offset+headerLength, 3);
			headerLength += 3;
		}
		else
		{
			buffer[offset+headerLength] = (byte)(header.cid & 0xff);
			headerLength += 1;
		}

		if((header.flags >> 1 & 0x01)==1)
		{
			BufferUtils.intToByteArray(header.size, buffer, offset+headerLength, 3);
			headerLength += 3;
		}
		else
		{
			BufferUtils.intToByteArray(header.size, buffer, offset+headerLength, 2);
			headerLength += 2;
		}

		switch((header.flags>>2) & 0x03)
    	{
    		case 0:
	    		buffer[offset+headerLength] = (byte)(header.timecode & 0xffL);
	    		headerLength += 1;
	    		break;
	    	case 1:
	    		BufferUtils.longToByteArray(header.timecode, buffer, offset+headerLength, 3);
	    		headerLength += 3;
	    		break;
	    	case 2:
	    		BufferUtils.longToByteArray(header.timecode, buffer, offset+headerLength, 4);
	    		headerLength += 4;
	    		break;
	    	case 3:
	    		BufferUtils.longToByteArray(header.timecode, buffer, offset+headerLength, 8);
	    		headerLength += 8;
	    		break;
    	}

		if((header.flags>>4 & 0x01)==1)
		{
			BufferUtils.intToByteArray(header.src, buffer, offset+headerLength, 4);
			headerLength += 4;
		}
		else
		{
			buffer[offset+headerLength] = (byte)(header.src & 0xff);
			headerLength += 1;
		}
		
		return headerLength;
    }

    /**
     * Reads the 6-byte base prefix to learn msgId, then parses the same bytes again as the full
     * message type. Input that is too short, or an unknown msgId, changes nothing. It always
     * returns a newly created response that this method does not fill in.
     */
    public WOWZProtocolMsgResponse parseProtocolMsg(byte[] buf, int offset, int length)
    {
    	WOWZProtocolMsgResponse response = new WOWZProtocolMsgResponse();
    	WOWZProtocolMsgBase msgBase = WOWZProtocolMsgBase.parse(buf, offset, length);
    	if(msgBase!=null)
    	{
    		switch(msgBase.msgId)
    		{
    			case 1:
    				WOWZProtocolMsgStart msgStart = WOWZProtocolMsgStart.parse(buf, offset, length);
    				if(msgStart != null)
    				{
    					otherSideSendMsgInterval = msgStart.sendMsgInterval;
    					otherSideSendTimeInterval = msgStart.sendTimeInterval;
    					otherSideRecvMsgInterval = msgStart.recvMsgInterval;
    					otherSideRecvTimeInterval = msgStart.recvTimeInterval;
    				}
    				break;
    			case 2:
    				WOWZProtocolMsgInfo msgInfo = WOWZProtocolMsgInfo.parse(buf, offset, length);
    				if(msgInfo != null)
    				{
    					// Direction 1 carries the peer's send totals and 2 its receive totals; any
    					// other value is ignored.
    					if(msgInfo.direction==1)
    					{
    						sendLastProtocolIndex = msgInfo.index;
    						sendLastProtocolTime = msgInfo.time;
    						sendLastProtocolCount = msgInfo.count;
    						sendLastProtocolBytes = msgInfo.bytes;
    					}
    					else if(msgInfo.direction==2)
    					{
    						recvLastProtocolIndex = msgInfo.index;
    						recvLastProtocolTime = msgInfo.time;
    						recvLastProtocolCount = msgInfo.count;
    						recvLastProtocolBytes = msgInfo.bytes;
    					}
    				}
    				break;
    		}
    	}
    	
    	return response;
    }
    
    public WOWZProtocolMsgResponse handleMessage(WOWZHeader inMsgHeader, byte[] buffer, int offset, int length)
    {
    	// Counts one received data message and adds header.size, not length, to the receive byte
    	// total.
    	WOWZProtocolMsgResponse msgResp = new WOWZProtocolMsgResponse();
    	
    	recvTotalCount++;
    	recvTotalBytes += inMsgHeader.size;
    	
    	return msgResp;
    }

    public WOWZProtocolMsgResponse handleProtocolMessage(WOWZHeader inMsgHeader, byte[] buffer, int offset, int length)
    {
    	return parseProtocolMsg(buffer, offset, length); 
    }

    /**
     * Called before each data message. On the first call it writes a start message announcing this
     * side's four intervals. It then reports receive totals: the first call only stamps
     * recvLastSentTime, and later calls send an info message once recvTimeInterval ms have passed
     * or recvMsgInterval messages have arrived since the last report. Example: with
     * recvMsgInterval 250, recvLastSentCount 100 and recvTotalCount 350, 350 - 100 = 250 triggers
     * a report. Errors are logged and swallowed, and the returned count covers only messages fully
     * written.
     */
    public int sendStart(OutputStream os)
    {
    	int sendBytes = 0;
    	long currentTime = System.currentTimeMillis();
    	
    	if(sendStartMessage)
    	{
    		// Cleared before the try block, so a start message that fails to write is not retried.
    		sendStartMessage = false;
    		try 
    		{
    			// send start message
    			
    			WOWZProtocolMsgStart startMsg = new WOWZProtocolMsgStart();
    			startMsg.sendMsgInterval = sendMsgInterval;
    			startMsg.sendTimeInterval = sendTimeInterval;
    			startMsg.recvMsgInterval = recvMsgInterval;
    			startMsg.recvTimeInterval = recvTimeInterval;
    			
    			byte[] data = new byte[WOWZProtocolMsgStart.SIZE];
    			startMsg.serialize(data, 0);
				
				WOWZHeader header = new WOWZHeader();
				header.cid = 0;
				header.timecode = 0;
				header.isTimecodeAbs = true;
				// The header size is the 22 serialized bytes, so updateFlags keeps the 2-byte size
				// field.
				header.size = data.length;
				header.type = 0;
				header.src = 0;
				header.isProtocol = true;
				header.updateFlags();

				sendBytes += writeData(os, header, data,0,data.length);
			} 
    		catch (Exception e) 
    		{
    			WMSLoggerFactory.getLogger(WOWZSession.class).error(JSON.endsWith("", -56 - 62), e);				
			}
    	}
    	
    	try 
    	{
    		// send info about recvs
    		if(recvLastSentTime>=0)
    		{
    			if(  ((currentTime - recvLastSentTime) >= recvTimeInterval)
    			   || ((recvTotalCount - recvLastSentCount) >= recvMsgInterval)
    			  )
    			{
	    			// send info message
					recvLastSentTime = currentTime;
					// Both milestones are reset before writing, so after a failed write the next
					// report still waits a full interval.
					recvLastSentCount = recvTotalCount;

	    			WOWZProtocolMsgInfo infoMsg = new WOWZProtocolMsgInfo();
	    			infoMsg.direction = 2;
	    			infoMsg.index = ++recvTotalIndex;
	    			infoMsg.time = currentTime;
	    			infoMsg.bytes = recvTotalBytes;
	    			infoMsg.count = recvTotalCount;
	    			
	    			byte[] data = new byte[WOWZProtocolMsgInfo.SIZE];
	    			infoMsg.serialize(data, 0);
					
					WOWZHeader header = new WOWZHeader();
					header.cid = 0;
					header.timecode = 0;
					header.isTimecodeAbs = true;
					header.size = data.length;
					header.type = 0;
					header.src = 0;
					header.isProtocol = true;
					header.updateFlags();

					sendBytes += writeData(os, header, data,0,data.length);
    			}
    		}
    		else
    			recvLastSentTime = currentTime;
    	}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(WOWZSession.class).error(Base64.getChars(26 - 3, ""), e);
		}
    	
    	return sendBytes;
    }
    
    /**
     * Called after each data message. It mirrors the receive report in sendStart for the send
     * totals, using direction 1, sendTimeInterval and sendMsgInterval, and its first call only
     * stamps sendLastSentTime. Because writeData keeps protocol messages out of sendTotalCount,
     * these reports never raise the count they are measured against.
     */
    public int sendStop(OutputStream os)
    {
    	int sendBytes = 0;
    	long currentTime = System.currentTimeMillis();
    	
    	try 
    	{
    		// send info about sends
    		if(sendLastSentTime>=0)
    		{
    			if(  ((currentTime - sendLastSentTime) >= sendTimeInterval)
    			   ||((sendTotalCount - sendLastSentCount) >= sendMsgInterval)
    			  )
    			{
					// send info message
					sendLastSentTime = currentTime;
					sendLastSentCount = sendTotalCount;
					
	    			WOWZProtocolMsgInfo infoMsg = new WOWZProtocolMsgInfo();
	    			infoMsg.direction = 1;
	    			infoMsg.index = ++sendTotalIndex;
	    			infoMsg.time = currentTime;
	    			infoMsg.bytes = sendTotalBytes;
	    			infoMsg.count = sendTotalCount;
	    			
	    			byte[] data = new byte[WOWZProtocolMsgInfo.SIZE];
	    			infoMsg.serialize(data, 0);
					
					WOWZHeader header = new WOWZHeader();
					header.cid = 0;
					header.timecode = 0;
					header.isTimecodeAbs = true;
					header.size = data.length;
					header.type = 0;
					header.src = 0;
					header.isProtocol = true;
					header.updateFlags();

					sendBytes += writeData(os, header, data,0,data.length);
    			}
    		}
    		else
    			sendLastSentTime = currentTime;
    	}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(WOWZSession.class).error(Base64.getChars(61 * 29, ""), e);
		}

    	return sendBytes;
    }
}
