/*
 * Turns bytes read from a client connection into complete messages and routes them by message
 * type. processNextRequest joins bytes saved by the previous call with the new bytes, then loops
 * over chunk headers in one of two formats: headers parsed by the connection's WOWZSession when
 * the protocol is 4, or a 1/4/8/12-byte header otherwise. Chunks are collected per chunk id in
 * AMFObj objects held on the connection. Each complete message is either fed to an IMediaStream
 * (audio, video, data) or handled as a control or command message. Leftover bytes, the chunk id
 * still being filled and unfinished functions are stored back on the connection for the next call.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZProtocolMsgResponse;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

/**
 * Keeps no state of its own: all parsing state lives on the INetConnection, so calls for one
 * connection rely on running in arrival order, each picking up what the previous one saved.
 */
public class NetConnectionProcessData 
{

	/**
	 * Logs the client id, then closes the connection, logging and swallowing any exception so the
	 * caller's parse loop decides for itself whether to stop.
	 */
	private static void closeConnection(INetConnection conn)
	{
		WMSLoggerFactory.getLogger(RequestProcessData.class).info(Base64.getChars(7 * 9, "") + conn.getClientId());
		if (conn != null)
		{
			try
			{
				conn.close();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.endsWith("", 47*53), e);
			}
		}
	}

	/**
	 * The new bytes are the last inBufferSize bytes before in's limit; functionList gets
	 * carried-over partial functions plus new ones, and any still partial at the end are moved
	 * back onto the connection. The buffer is released even if parsing throws.
	 */
	public static void processNextRequest(INetConnection conn, ByteBuffer in, int readSize, int inBufferSize, List functionList) 
	{
		try
		{
			int inBufferPos = 0;
			byte inBuf[]= null;

			// Get any leftover data
			int leftOverCID = -1;
			// The connection's leftover state is cleared up front, so after this call it holds
			// only what this call saves at the end.
			byte[] leftOverData = conn.getLeftOverData();
			leftOverCID = conn.getLeftOverCID();
			conn.clearLeftOverData();
	
			int inBuffer;
			// Leftover bytes go first, then the new bytes, and parsing starts at 0; e.g. 5
			// leftover plus 100 new gives inBuffer 105.
			if (leftOverData != null)
			{
				inBuffer = leftOverData.length + inBufferSize;
				inBuf = new byte[inBuffer];
				System.arraycopy(leftOverData, 0, inBuf, 0, leftOverData.length);
				
				in.position(in.limit() - inBufferSize);
				in.get(inBuf, leftOverData.length, inBufferSize);		
			}
			else
			{
				inBuffer = inBufferSize;
				
				// Uses the backing array in place to avoid a copy: parsing starts at limit -
				// inBufferSize and inBuffer becomes the end index, e.g. limit 300 and 100 new
				// bytes give positions 200 to 300. If array() throws, inBuf stays null and the
				// fallback below copies instead.
				try
				{
					inBuf = in.array();
					inBufferPos = in.limit() - inBufferSize;
					inBuffer += inBufferPos;
				}
				catch (Exception e) {
				}
				
				if (inBuf == null)
				{
					inBuf = new byte[inBufferSize];
					
					in.position(in.limit() - inBufferSize);
					in.get(inBuf);
				}
			}

			int iBufferLen = inBuffer - inBufferPos;

			// Functions left unfinished by the last call are indexed here by chunk id and put back
			// into functionList before the connection's copy is cleared.
			Map partialFunctions = new HashMap();
			Map codo = conn.getPartialFunctions();
			Set codoIterator = codo.keySet();
			Iterator it2 = codoIterator.iterator();
			Object key2;
			while(it2.hasNext()) 
			{
				key2 = it2.next();
				partialFunctions.put(key2, codo.get(key2));
				functionList.add(codo.get(key2));
			}
			conn.clearPartialFunctions();
			
			List reqAMFObjs = conn.getReqAMFObjs();
			MediaStreamMap streams = conn.getStreams();
			// Working copy of the maximum chunk body length; a set-chunk-size message changes it
			// and writes it back to the connection.
			int receiveChunkSize = conn.getReceiveChunkSize();
	    	IMediaStream stream = null;
	    	int lastStream = -1;
	    	
			AMFObj amfObj = null;
			AMFObjChunk amfObjChunk = null;

			// Lets consecutive chunks on the same chunk id skip the reqAMFObjs lookup.
			int lastCID = -1;
			int cid = -1;
			int headerIndex = 0;
			int bufHeaderSize = 1;
			int deepCount = 0;
			// Makes sure the connection is closed only once per call; after that, a negative
			// remaining length is clamped to 0 instead.
			int errorCount = 0;
			int protocol = conn.getProtocol();
			WOWZSession session = conn.getWowzSession();
			
			for(;;)
			{
				// Start of the current chunk, so an incomplete header or body can rewind here and
				// leave the whole chunk as leftover bytes.
				headerIndex=inBufferPos;

				bufHeaderSize=1;
				deepCount=0;
				cid = -1;

				int originalSRC;
				int originalType;
				int inPacketLen;
				
				if (protocol == 4)
				{
					WOWZHeader header = null;
					
					// A previous call ended partway through this chunk id's body, so the bytes
					// continue it without a header; header stays null and the AMFObj keeps its
					// size and collected data.
					if (leftOverCID >= 0) {
						cid = leftOverCID;
						leftOverCID = -1;
					}
					else
					{
						// A null header means too few bytes; inBufferPos is unchanged, so the rest
						// is saved as leftover.
						header = session.parseHeader(inBuf, inBufferPos, inBuffer - inBufferPos);
						if (header == null) {
							break;
						}
					
						int headerSize = session.getHeaderSize(header.flags);
						// Waits until the header and at most 512 body bytes are present, since
						// handleMessage looks at that much; e.g. a 2000-byte body needs only 512
						// bytes after the header.
						if ((inBufferPos + headerSize + Math.min(header.size, 512)) > inBuffer) {
							break;
						}
						inBufferPos += headerSize;
						
						WOWZProtocolMsgResponse response = session.handleMessage(header, inBuf, inBufferPos, Math.min(header.size, 512));
						// Action 2 closes the connection, but parsing of this buffer goes on.
						if (response.action == 2) {
							WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.getChars(-57+61, "") + response.description);
							NetConnectionProcessData.closeConnection(conn);
						}
						
						// Protocol messages use up their (at most 512) bytes and produce no AMF
						// message.
						if (header.isProtocol) {
							WOWZProtocolMsgResponse responseP = session.handleProtocolMessage(header, inBuf, inBufferPos, Math.min(header.size, 512));
							if (responseP.action == 2) {
								WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.getChars(868/136, "") + response.description);
								NetConnectionProcessData.closeConnection(conn);
							}
							
							inBufferPos += Math.min(header.size, 512);
							continue;
						}
						
						cid = header.cid;						
					}
					
					// get AMF object
					if (lastCID != cid)
					{
						// reqAMFObjs is indexed by chunk id and padded with nulls as needed; e.g.
						// cid 5 with size 3 adds nulls at 3, 4 and 5, then sets index 5.
						amfObj = (cid < reqAMFObjs.size() ? (AMFObj)reqAMFObjs.get(cid) : null);
						if (amfObj == null)
						{
							amfObj = new AMFObj(cid, conn.getObjectEncoding());
							while(reqAMFObjs.size() <= cid) {
								reqAMFObjs.add(null);
							}
							reqAMFObjs.set(cid, amfObj);
						}
						lastCID = cid;
					}
					
					// Only a fresh header resets size, type, source and the collected bytes; the
					// timecode is either set as an absolute value or added as a delta.
					if (header != null)
					{
						amfObj.setSize(header.size);
						amfObj.setType(header.type);
						amfObj.setSrc(header.src);
						if (header.isTimecodeAbs)
							amfObj.setAbsTimecodeLong(header.timecode);
						else
							amfObj.incAbsTimecode(header.timecode);
						
						amfObj.clearByteContainer();
					}			
					
					originalSRC = amfObj.getSrc();
					originalType = amfObj.getType();

					// Bytes still missing from the message: declared size minus bytes collected so
					// far.
					int inMessageLen = amfObj.getSize() - amfObj.getByteContainerLevel();					
					if (inMessageLen < 0) {
						WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.endsWith("", 102+126) + inMessageLen);
		
						if (errorCount == 0) 
						{
							closeConnection(conn);
							errorCount++;
							break;
						}
						else
							inMessageLen = 0;
					}
	
					inPacketLen = inMessageLen;
		
					// the rest of the message is not in the buffer yet
					if (inPacketLen > inBuffer - inBufferPos)
					{
						inPacketLen = inBuffer - inBufferPos;
						leftOverCID = cid;
					}
				}
				else
				{
				
					// 0xC0 = 11x x xxxx
					// 0x80 = 10x x xxxx
					// 0x40 = 01x x xxxx
					// 0x00 = 00x x xxxx
		
					int headerFlags=(inBuf[inBufferPos] & 0xC0); 
			
					// The top two bits of the first byte pick the header length: 00 gives 12, 01
					// gives 8, 10 gives 4, 11 gives 1 byte.
					switch(headerFlags) {
					
					   case 0x00:
						   bufHeaderSize=12;
						   break;
					   case 0x40:
						   bufHeaderSize=8;
						   break;
					   case 0x80:
						   bufHeaderSize=4; 
						   break;
					   case 0xC0:
						   bufHeaderSize=1;
						   break;
		
					   default:
						   String strData = Integer.toHexString((inBuf[inBufferPos]&0xFF));
						   
						   WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.endsWith("",441/91) + strData + Base64.getChars(16+13, "") + inBufferPos);
						   
						   if (errorCount == 0) {
							   closeConnection(conn);
							   errorCount++;
						   }
						   break;
					}
		
					// The low six bits are the chunk id; 0 or 1 means the id is in the next 1 or 2
					// bytes, plus 64, e.g. bytes 0x00 0x05 give cid 69. The position is left on
					// the last id byte so the later increment steps past it.
					cid=(inBuf[inBufferPos] & 0x3F);
		
					if (cid<=1)
					{
						deepCount = cid + 1;
						inBufferPos++;

						if (inBufferPos + deepCount > inBuffer) {
							inBufferPos = headerIndex;
							break;
						}
		
						cid=BufferUtils.byteArrayToInt(inBuf, inBufferPos, deepCount, true) + 64;
						inBufferPos+=deepCount-1;
					}
		
					// get AMF object
					if (lastCID != cid)
					{
						amfObj = (cid < reqAMFObjs.size() ? (AMFObj)reqAMFObjs.get(cid) : null);
						if (amfObj == null)
						{
							amfObj = new AMFObj(cid, conn.getObjectEncoding());
							while(reqAMFObjs.size() <= cid) {
								reqAMFObjs.add(null);
							}
							reqAMFObjs.set(cid, amfObj);
						}
						lastCID = cid;
					}
					
					if (inBufferPos + bufHeaderSize + deepCount > inBuffer) {
						inBufferPos = headerIndex;
						break;
					}
					
					inBufferPos++;
					
					long wowzts = -1;
					
					// Headers of 4 bytes or more carry a 3-byte timestamp; the value 0xFFFFFF
					// marks an extended 4-byte timestamp after the header.
					if (bufHeaderSize >= 4)
					{
						wowzts = BufferUtils.byteArrayToInt(inBuf, inBufferPos, 3, false);
						amfObj.setLongTimecode(wowzts == 0xffffff ? true : false);
						inBufferPos+=3;
					}
					
					// Headers of 8 bytes or more add a 3-byte message size and a 1-byte type.
					if (bufHeaderSize >= 8)
					{
						int size = BufferUtils.byteArrayToInt(inBuf, inBufferPos, 3, false);
						inBufferPos+=3;
						amfObj.setSize(size);
						
						int type = inBuf[inBufferPos] & 0xff;
						amfObj.setType(type);
						
						inBufferPos++;
					}
					
					// Only the 12-byte header carries the 4-byte source stream id.
					if (bufHeaderSize == 12)
					{
						amfObj.setSrc(BufferUtils.byteArrayToInt(inBuf, inBufferPos, 4, true));
						inBufferPos+=4;
					}
					
					// The extended timestamp stays on the AMFObj, so later chunks of the message
					// read it too; if its 4 bytes are missing, the chunk is rewound.
					if (amfObj.isLongTimecode())
					{
						// Check for re-assembly
						if (inBufferPos + 4 > inBuffer) {
							inBufferPos = headerIndex;
							break;
						}

						wowzts = BufferUtils.byteArrayToLong(inBuf, inBufferPos, 4, false);
						amfObj.setTimecode(wowzts);
						inBufferPos+=4;
					}
					
					originalSRC = amfObj.getSrc();
					originalType = amfObj.getType();

					// A chunk body is at most the receive chunk size and at most the remaining
					// message length; e.g. chunk size 128 and a 300-byte message give chunks of
					// 128, 128 and 44.
					inPacketLen = receiveChunkSize;
	
					// A header with a timestamp starts a new message on this chunk id, so any
					// bytes collected before are dropped.
					if (bufHeaderSize >= 4)
						amfObj.clearByteContainer();

					int inMessageLen = amfObj.getSize() - amfObj.getByteContainerLevel();
					
					if (inMessageLen < 0) {
						WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.getChars(1232/239, "") + inMessageLen);
		
						if (errorCount == 0) 
						{
							closeConnection(conn);
							errorCount++;
							break;
						}
						else
							inMessageLen = 0;
					}

					if (inPacketLen > inMessageLen)
						inPacketLen = inMessageLen;

					// Unlike the protocol-4 path, a partly received chunk body is never taken: the
					// whole chunk is rewound and waits for more bytes.
					if (inBufferPos + inPacketLen > inBuffer)
					{
						inBufferPos = headerIndex;
						break;
					}

					// A 1-byte header reuses the stored timecode; 4- and 8-byte headers replace
					// it.
					if (wowzts == -1) {
						wowzts = amfObj.getTimecode();
					}
					else if (bufHeaderSize < 12 && !amfObj.isLongTimecode()) {
						amfObj.setTimecode(wowzts);						
					}

					// The absolute timecode is worked out only on a message's first chunk.
					if (amfObj.isByteContainerEmpty())
					{
						long currentTimecode = amfObj.getAbsTimecode();
						
						if (amfObj.isLongTimecode())
						{
							amfObj.setAbsTimecodeLong(wowzts);
							String strTimecode = Base64.getChars(689/158, "");
						}
						else if (bufHeaderSize == 12)
						{
							long prevAbsTimecode = amfObj.getAbsTimecode();
							
							long prevAbsTimecodePlus = (prevAbsTimecode & 0xFF000000);
							long prevAbsTimecodeRemainder = (prevAbsTimecode & 0x00FFFFFF);
							// a 24-bit timecode just below the wrap point while the previous one already wrapped
							if (prevAbsTimecodePlus > 0 && prevAbsTimecodeRemainder <= 250 && wowzts >= 0xFFFF06)
							{
								// E.g. previous absolute 0x1000010 and new 0xFFFFF0: (0x1000000 -
								// 0x1000000) + 0xFFFFF0 = 0xFFFFF0, so the message stays before
								// the wrap instead of jumping almost 2^24 ahead.
								long newAbsTimecode = (prevAbsTimecodePlus-0x1000000)+wowzts;
								amfObj.setAbsTimecodeLong(newAbsTimecode);
								
								String strTS = JSON.endsWith("", 8+44);
		            			WMSLoggerFactory.getLogger(RequestProcessData.class).warn(Base64.getChars(119-54, "") + prevAbsTimecodePlus + JSON.endsWith("", 44-4) + prevAbsTimecodeRemainder + Base64.getChars(103+105, "") + wowzts + JSON.endsWith("", -23-47) + newAbsTimecode);
							}
							else
							{
								amfObj.setAbsTimecodeShort(wowzts);
								
								if (currentTimecode == 0) 
									amfObj.setTimecode(wowzts);

								String strTimecode = JSON.endsWith("", 1217/184);
							}
						}
						else
						{
							// 4- and 8-byte headers carry a delta, which is added to the running
							// absolute timecode.
							amfObj.incAbsTimecode(wowzts);

							String strTimecode = JSON.endsWith("", 11*41);
						}
					}
				}
				
				amfObjChunk = null;
				List chunkList = null;

				amfObj.addChunk(inBuf, inBufferPos, inPacketLen);
				amfObj.incByteContainerLevel(inPacketLen);

				// When the message is full, its chunks are taken and the first one is kept for
				// reading control values; the container and extended-timestamp flag are reset so
				// the next message on this chunk id starts fresh.
				boolean isLastChunk = amfObj.isByteContainerFull();
				if (isLastChunk)
				{
					chunkList =  amfObj.getChunks();
					if (chunkList.size() > 0)
						amfObjChunk = (AMFObjChunk)chunkList.get(0);

					// The message is complete; reset the container for the next one.
					amfObj.clearByteContainer();
					amfObj.setLongTimecode(false);
				}

				if (isLastChunk)
				{
					// Audio (8), video (9) and data (18, 15) with a nonzero source go to a stream;
					// the stream is looked up again only when the source changes, and a target
					// stream set on the NetConnection takes precedence.
					if ((originalType == 8 || originalType == 9 || originalType == 18 || originalType == 15) && originalSRC > 0) {
						
						if (originalSRC != lastStream) {
							IMediaStream target = ((NetConnection)conn).getTargetStream();
							if (target != null)
								stream = target;
							else
								stream = streams.getStream(conn, originalSRC);
						}
						
						if (stream != null)
						{
							lastStream = originalSRC;
							int bufferSize = amfObj.getSize();
							if (originalType == 8) // audio
							{
								stream.setAudioSize(bufferSize);
								stream.setAudioTC(amfObj.getAbsTimecode());
								stream.startAudioPacket();
								Iterator aiterator = chunkList.iterator();
								while(aiterator.hasNext())
								{
									AMFObjChunk audioChunk = (AMFObjChunk)aiterator.next();
									stream.addAudioData(audioChunk.buffer, audioChunk.offset, audioChunk.len);
									((NetConnection)conn).incrementMediaInBytes(audioChunk.len);
								}
								
							}
							else if (originalType == 9) // video
							{
								stream.setVideoSize(bufferSize);
								stream.setVideoTC(amfObj.getAbsTimecode());	
								stream.startVideoPacket();
								Iterator viterator = chunkList.iterator();
								while(viterator.hasNext())
								{
									AMFObjChunk videoChunk = (AMFObjChunk)viterator.next();
									stream.addVideoData(videoChunk.buffer, videoChunk.offset, videoChunk.len);
									((NetConnection)conn).incrementMediaInBytes(videoChunk.len);								
								}
							}
							else if (originalType == 18 || originalType == 15) // data
							{
								stream.setDataType(originalType);
								stream.setDataSize(bufferSize);
								stream.setDataTC(amfObj.getAbsTimecode());
								stream.startDataPacket();
								Iterator diterator = chunkList.iterator();
								while(diterator.hasNext())
								{
									AMFObjChunk dataChunk = (AMFObjChunk)diterator.next();																		
									stream.addDataData(dataChunk.buffer, dataChunk.offset, dataChunk.len);
									((NetConnection)conn).incrementMediaInBytes(dataChunk.len);								
								}
							}
						}
						else
							lastStream = -1;
					}

					// Everything other than audio and video, including the data types above, falls
					// through to control and command handling.
					if (originalType != 8 && originalType != 9)
					{
						// The body's first 4 bytes give the new chunk size; values of 0 or less
						// are ignored, and the value is stored on the connection for later calls.
						if (originalType == 0x01)
						{
							// set chunk size
							if (amfObjChunk != null)
							{
								int requestedChunkSize = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset);
								if (requestedChunkSize > 0)
									receiveChunkSize = requestedChunkSize;
							}
							
							conn.setReceiveChunkSize(receiveChunkSize);

						   String str = Base64.getChars(-37+51, "") + receiveChunkSize;

						   WMSLoggerFactory.getLogger(RequestProcessData.class).debug(str);
						}
						else if (originalType == 0x03)
						{
							int seekTime = 0;
							if (amfObjChunk != null)
								seekTime = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset);
						}
						else if (originalType == 0x04)
						{
							// user control message
							int ctlType = 0;
							// The first 2 bytes of this control message's body select the event.
							if (amfObjChunk != null)
								ctlType = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset, 2);

							switch(ctlType)
							{
							// Stream id is read at offset 2 and buffer length at offset 6; a
							// four-item type 0x14 command carrying the buffer length is built and
							// dispatched at once.
							case 3:
								// set buffer size
								int sourceStream = 0;
								int buffSize = 0;
								if (amfObjChunk != null)
								{
									sourceStream = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 2, 4);
									buffSize = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 6, 4);
								}
		
								AMFDataList seekReply = new AMFDataList();
								seekReply.add(new AMFDataItem(Base64.getChars(103+38, "")));
								seekReply.add(new AMFDataItem(0.0));
								seekReply.add(new AMFDataItem());
								seekReply.add(new AMFDataItem((double) buffSize));

								byte[] seekReplyData = seekReply.serialize();
								
								RequestFunction messageFirst = new RequestFunction();
								messageFirst.setSize(seekReplyData.length);
								messageFirst.setSrc(sourceStream);
								messageFirst.setType(0x14);
								messageFirst.setTimecode(amfObj.getAbsTimecode());
								messageFirst.setWmsNumber(cid);
								messageFirst.addData(seekReplyData, 0, seekReplyData.length);
		
								List singleList = new ArrayList();
								singleList.add(messageFirst);
								NetConnectionProcessFunctions.processFunctions(conn, singleList);
								break;
							// Queues a response built from an empty byte array on the connection's
							// response list.
							case 6:
								// ping
								int swfResponseTime = 0;
								if (amfObjChunk != null)
									swfResponseTime = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 2, 4);
								
								byte[] pongResponse = new byte[0];
								ResponseFunction pongFunction = new ResponseFunction(conn);
								pongFunction.addBytes(pongResponse);
								conn.getRespFunctions().add(pongFunction);
								break;
							// The 4-byte time at offset 2 is passed to handlePingResult.
							case 7:
								// pong
								int swfTime = 0;
								if (amfObjChunk != null)
									swfTime = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 2, 4);
								
								conn.handlePingResult(swfTime, true);
								break;
							default:
								break;
							}
						}
						else if (originalType == 0x14 || originalType == 0x11 || originalType == 0x12 || originalType == 0x0F || originalType == 0x13 || originalType == 0x10)
						{
							// Command and data message types; each completed message becomes a
							// RequestFunction keyed by chunk id.
							RequestFunction messageFirst = (RequestFunction)partialFunctions.get(new Integer(cid));

							// A declared size of 0 or less closes the connection and stops parsing
							// the first time; after that, the message is still processed.
							if (amfObj.getSize() <= 0) {
								WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.endsWith("", -5-18) + originalType + Base64.getChars(39*57, "") + amfObj.getSize());
								
								if (errorCount == 0) 
								{
									closeConnection(conn);
									errorCount++;

									break;
								}
							}

							boolean isNewMessage = (messageFirst == null);

							if (!isNewMessage)
								isNewMessage = true;
								
							if (isNewMessage)
							{
								messageFirst = new RequestFunction();
								messageFirst.setSize(amfObj.getSize());
								messageFirst.setSrc(amfObj.getSrc());
								messageFirst.setType(originalType);

								messageFirst.setTimecode(amfObj.getAbsTimecode());
								messageFirst.setWmsNumber(cid);
								
								partialFunctions.put(new Integer(cid), messageFirst);
								if (amfObj.getSize() > 0)
									functionList.add(messageFirst);
							}
							
							if (messageFirst != null)
							{
								Iterator citerator = chunkList.iterator();
								while(citerator.hasNext())
								{
									AMFObjChunk messageChunk = (AMFObjChunk)citerator.next();									
									messageFirst.addData(messageChunk.buffer, messageChunk.offset, messageChunk.len);
								}

								// This block runs only for complete messages: each is dispatched
								// alone and then removed from both the list and the partial map.
								if (isLastChunk)
								{
									List singleList = new ArrayList();
									singleList.add(messageFirst);
									NetConnectionProcessFunctions.processFunctions(conn, singleList);
									functionList.remove(messageFirst);
									partialFunctions.remove(new Integer(cid));
								}
							}
							else
							{
								WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.getChars(1124/166, ""));
							}
						}
					}	
				}

				// Moves past the chunk body; the loop ends when every byte is used.
				inBufferPos += inPacketLen;
				if (inBufferPos >= inBuffer) {
					break;
				}
				
			}

			// Unused bytes are saved with the pending chunk id; if every byte was used but a
			// protocol-4 message is still open, only the chunk id is saved.
			if (inBufferPos < inBuffer) {
				conn.setLeftOverData(inBuf, inBufferPos, inBuffer - inBufferPos, leftOverCID);
			}
			else if (leftOverCID >= 0) {
				conn.setLeftOverData(null, 0, 0, leftOverCID);
			}

			// Functions still marked partial go back onto the connection, keyed by their
			// wmsNumber, and leave the list.
			Iterator fiterator = functionList.iterator();
			while(fiterator.hasNext())
			{
				RequestFunction thisFunction = (RequestFunction)fiterator.next();
				if (thisFunction.isPartial()) {
					conn.addPartialFunction(new Integer(thisFunction.getWmsNumber()), thisFunction);
					fiterator.remove();
				}
			}
		}
		catch(Exception e)
		{
			// Exceptions are logged, not rethrown, and the leftover state is saved only if the
			// loop finished.
			WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.getChars(-1-62, ""), e);
		}
		finally
		{
			// Re-pool old buffer
			in.release();
		}

	}
}
