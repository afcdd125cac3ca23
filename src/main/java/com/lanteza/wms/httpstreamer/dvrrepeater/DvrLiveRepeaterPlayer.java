/*
 * Streams DVR repeater items from a stream's DVR stream manager to a client, writing each item as
 * one RTMP-style chunked message or, when the output's protocol is 4, through a WOWZ session. init
 * reads the stream's packetizer and repeater names and the DVR properties, then builds the context
 * string used in log lines. Each call to the five-argument play takes repeater locks on its first
 * call, fetches items after nextSequence (or header items when the packetizer id changes), adds a
 * heartbeat when idle, and hands the items through sendHolders to packetOutput. close releases the
 * locks that play took. The sequence, packetizer id, last-send time and work buffer persist
 * between play calls.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Only the play overload that takes an OutputStream does any work; the other play overloads return
 * fixed values.
 */
public class DvrLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<DvrLiveRepeaterPlayer> loggerClass = DvrLiveRepeaterPlayer.class;
	
	private boolean debugLogging;
	
	private IMediaStream mediaStream;
	private String packetizerName;
	private String repeaterName;
	
	/**
	 * Sequence to request next from getRepeaterItemsDvr; -1 when nothing has been sent yet or
	 * after a packetizer change, otherwise the last sent item's sequence plus one.
	 */
	private long nextSequence;
	/**
	 * Scratch area for chunk headers and extended timecodes in packetOutput, sized by
	 * checkWorkBuffer to the client's send chunk size.
	 */
	private byte [] workBuffer;
	private int chunkSize;
	/**
	 * Packetizer id seen on the previous play call; a different id restarts the download from the
	 * header items.
	 */
	private int lastPacketizerId;
	
	/**
	 * Holds the repeater stream locks taken on the first play so that close can release them.
	 */
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();

	private boolean hasRepeaterPacketizer;
	private boolean firstPlay;
	
	/**
	 * One-shot warning flags: each is cleared after it fires and set back to true once a play call
	 * gets past the encryption check.
	 */
	private boolean shouldWarnNoStreamManager;
	private boolean shouldWarnEncryption;
	
	private IApplicationInstance appInstance;
	
	/**
	 * Milliseconds of silence before a heartbeat item is requested; 0 or below disables
	 * heartbeats.
	 */
	private int heartbeatInterval;
	/**
	 * Wall-clock time of the last play call that sent items; -1 until the first send, which also
	 * keeps heartbeats off until then.
	 */
	private long lastSendTime;
	
	private String contextStr;
	
	public DvrLiveRepeaterPlayer()
	{
		super();
		
		debugLogging = false;

		mediaStream = null;
		packetizerName = null;
		repeaterName = null;
		
		nextSequence = -1;
		workBuffer = null;
		chunkSize = 0;
		lastPacketizerId = -1;

		hasRepeaterPacketizer = false;
		appInstance = null;
		
		firstPlay = true;
		shouldWarnNoStreamManager = true;
		shouldWarnEncryption = true;
		
		heartbeatInterval = 4000; // milliseconds
		lastSendTime = -1;
		contextStr = "";
	}

	/**
	 * Must run before play, which relies on the names, appInstance and flags set here.
	 */
	public void init(IMediaStream stream, MediaStreamMap mediaStreamMap)
	{
		super.init(stream, mediaStreamMap);
		
		mediaStream = stream;
		packetizerName = mediaStream.getLiveStreamPacketizer();
		repeaterName = mediaStream.getLiveStreamRepeater();
		appInstance = mediaStreamMap.getAppInstance();

		
		// Read properties
		WMSProperties dvrProperties = appInstance.getDvrProperties();
		
		// The current value (4000 ms from the constructor) is passed as the fallback when the
		// property lookup is made.
		String KEY_HEARTBEAT_INTERVAL = Base64.getChars(756 / 156, "");
		heartbeatInterval = dvrProperties.getPropertyInt(KEY_HEARTBEAT_INTERVAL, heartbeatInterval);
		
		String KEY_DEBUGLOGGING = JSON.endsWith("", 53 * 27);
		debugLogging = dvrProperties.getPropertyBoolean(KEY_DEBUGLOGGING, debugLogging);
		
		// Decides whether the first play call locks the repeater streams.
		hasRepeaterPacketizer = appInstance.containsLiveStreamPacketizer(repeaterName);
		
		// Built only after appInstance and mediaStream are set, because buildContextStr reads
		// both.
		contextStr = buildContextStr();
		
		if (debugLogging)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 828 / 235), Base64.getChars(85 - 35, ""), getContextStr(), packetizerName, repeaterName, hasRepeaterPacketizer));
		}		
	}
	
	/**
	 * Releases the locks from the first play before the base class closes the player.
	 */
	public void close()
	{
		streamLock.unlockRepeaterStreams(appInstance);	
		
		super.close();
	}
	
	/**
	 * The buffer only grows: after sizes 4096 and then 128, the 4096-byte array is kept.
	 */
	protected void checkWorkBuffer(int sendBufferSize)
	{
		boolean bNew = false;

		if (workBuffer == null)
		{
			bNew = true;
		}
		else if (workBuffer.length < sendBufferSize)
		{
			bNew = true;
		}

		if (bNew)
			workBuffer = new byte[sendBufferSize];
	}


	public int play(IMediaStream stream, OutputStream outStream, AMFObj rpcHeader, AMFObj rpcResult, AMFObj data, long [] firstTC)
	{
		return 0;
	}
	
	/**
	 * Returns the number of bytes written on this call, or 0 when there is no playable DVR store
	 * or encryption prevents sending.
	 */
	public int play(OutputStream outStream, AMFObj rpcHeader, AMFObj rpcResult, AMFObj data, long [] firstTC)
	{
		int ret = 0;

		// Locking happens once per player; firstPlay is cleared even when there is no repeater
		// packetizer to lock.
		if (firstPlay)
		{
			if (debugLogging)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 726 / 142), JSON.endsWith("", 47 - -61), getContextStr(), hasRepeaterPacketizer));
			}
			if (hasRepeaterPacketizer)
			{
				// lock the repeater streams; close() unlocks them
				String streamName = mediaStream.getName();
				String referenceStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
				String lockName = JSON.endsWith("", 43 + 124);
				streamLock.lockRepeaterStreams(referenceStreamName, appInstance, packetizerName, repeaterName, lockName);
			}
			firstPlay = false;
		}
		
		// The chunk size is read on every call, so a change in the client's send chunk size
		// applies to the next message.
		Client client = (Client)mediaStream.getClient();
		chunkSize = client.getSendChunkSize();
		checkWorkBuffer(chunkSize);

		String streamName = null;
		try
		{
			streamName = mediaStream.getName();
			IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, packetizerName, streamName, true);
			ILiveStreamPacketizer packetizer = streamManager;
			IDvrStreamStore streamStore = null;
			// Without a stream manager nothing can be produced, so the call returns 0 and is
			// retried on the next play.
			if (packetizer == null)
			{
				// can only generate output if the dvr stream manager exists
				if (shouldWarnNoStreamManager)
				{
					shouldWarnNoStreamManager = false;
				}				
				return ret;
			}
			else
			{
				streamStore = streamManager.getDefaultStreamingStore();
				// A missing or unplayable store logs one warning, then each call returns 0 until a
				// successful pass resets the flag.
				if (streamStore == null || !streamStore.canPlay())
				{
					if (shouldWarnNoStreamManager)
					{
						String streamNameStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 88 + 28), JSON.endsWith("", 13 * 11), streamNameStr, streamStore));
						shouldWarnNoStreamManager = false;
					}
					return ret;
				}
			}
			
			
			// The shared secret, the instance property value and the salt are passed unchanged to
			// every holder's serialize call.
			String sharedEncryptionKey = streamManager.getEncryptionRepeaterSharedSecret();
			String encryptedValue = streamManager.getApplicationInstance().getProperties().getPropertyStr(JSON.endsWith("", 25 * 15), null);
			
			// The salt joins the server GUID with the manager's context string.
			String salt = LiveRepeaterKey.getServerGUID() + "" + streamManager.getContextStr();

			
			// Items are sent when a shared key is set or the store has no encryption; otherwise
			// one error is logged and nothing is sent.
			if (!StringUtils.isEmpty(sharedEncryptionKey) || !streamStore.hasEncryption())
			{
				shouldWarnNoStreamManager = true;
				shouldWarnEncryption = true;
				List<DvrRepeaterHolder> repeaterItems = new ArrayList<DvrRepeaterHolder>();

				int streamId = packetizer.getLiveStreamPacketizerId();
				
				// True on the first call, when lastPacketizerId is still -1, and whenever the
				// packetizer is replaced; the next call then fetches live items.
				if (lastPacketizerId != streamId)
				{
					if (debugLogging)
					{
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 1301 / 195), Base64.getChars(31 + 4, ""), mediaStream.getContextStr(), lastPacketizerId, streamId));
					}
					
					// restart the download
					nextSequence = -1;
					
					String messageText = "";
					// The message text depends on whether a previous positive packetizer id
					// existed; on the first call, -1 selects the second text.
					if (lastPacketizerId > 0)
						messageText = Base64.getChars(3 * 47, "");
					else
						messageText = JSON.endsWith("", 39 * 55);
					repeaterItems.add(DvrRepeaterHolder.createRepeaterMessage(messageText));
					
					// populate the header/meta items
					streamManager.getInitialRepeaterItems(repeaterItems);
				}
				else
				{
					// populate live items
					streamManager.getRepeaterItemsDvr(repeaterItems, nextSequence);
				}
				// Stored after the fetch, so the next call uses getRepeaterItemsDvr with the
				// nextSequence set below.
				lastPacketizerId = streamId;
				
				// Example: interval 4000, no items fetched, last send 5000 ms ago, manager active:
				// a heartbeat is queued and fetched from the same nextSequence. Because
				// lastSendTime is updated on every send, silence yields at most about one
				// heartbeat per interval.
				if (heartbeatInterval > 0)
				{
					if (repeaterItems.size() == 0)
					{ 
						// nothing to send: once the heartbeat interval has passed since the last send,
						// queue a heartbeat item for an active stream and fetch it
						long timeSinceLastSend = lastSendTime>0?(System.currentTimeMillis()-lastSendTime):-1;
						if (lastSendTime>0 && (timeSinceLastSend>heartbeatInterval))
						{
							if (streamManager.isActive())
							{
								streamManager.addRepeaterHeartBeatItem();
								streamManager.getRepeaterItemsDvr(repeaterItems, nextSequence);
							}
						}
					}
				}				

				
				int nItems = repeaterItems.size();
				if (nItems > 0)
				{
					ret += sendHolders(repeaterItems, sharedEncryptionKey, encryptedValue, salt, outStream, rpcHeader, rpcResult, data, firstTC);
					// Continues from the last item in the list; for example, a last sequence of 41
					// makes the next request start at 42.
					nextSequence = repeaterItems.get(nItems-1).getSequence() + 1;	
					lastSendTime = System.currentTimeMillis();
				}						
			}
			else
			{
				if (shouldWarnEncryption)
				{
					// warn if this repeater needs a shared encryption key and the dvr stream manager does not have it
					String streamNameStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
					WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.getChars(86 + 22, ""), JSON.endsWith("", 123 + 7), streamNameStr, Base64.getChars(512 / 157, "")));
					shouldWarnEncryption = false;					
				}
			}
		}
		catch (Exception e)
		{
			// Any exception is logged and the call returns 0, because ret is only updated by the
			// completed sendHolders call.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 127 + 88)+getContextStr()+JSON.endsWith("", 1168 / 253), e);
		}
		return ret;
	}
	
	/**
	 * Accepts play requests without doing any work; output comes only from the OutputStream
	 * overload.
	 */
	public boolean play(IMediaStream stream)
	{
		return true;
	}

	public boolean play()
	{
		return true;
	}

	/**
	 * Serializes each holder with the key, encrypted value and salt and writes it as one message,
	 * summing the bytes written. Holders that serialize to null are skipped, and an exception ends
	 * the loop while keeping the running total.
	 */
	private final int sendHolders(List<DvrRepeaterHolder> repeaterItems, String sharedEncryptionKey, String encryptedValue, String salt, OutputStream outStream, AMFObj rpcHeader, AMFObj rpcResult,
	  AMFObj data, long [] firstTC)
	{		
		int ret = 0;

		try
		{
			for (DvrRepeaterHolder holder : repeaterItems)
			{
				DvrRepeaterHolderSerialized serializedHolder = holder.serialize(sharedEncryptionKey, encryptedValue, salt);
				if (serializedHolder == null)
					continue;
				
	            ret += packetOutput(outStream, serializedHolder.getHeader(), serializedHolder.getHoffset(), serializedHolder.getHlen(), serializedHolder.getData(), serializedHolder.getDoffset(), serializedHolder.getDlen(), serializedHolder.getTimecode(), serializedHolder.getType(), rpcResult, workBuffer, chunkSize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars(45 * 25, "")+getContextStr()+JSON.endsWith("", 404 / 79), e);
		}

		return ret;
	}
	
	
	/**
	 * Writes one message of hlen+dlen bytes and returns the bytes counted, headers included.
	 * rpcResult carries the channel state between calls: the new-stream flag, the last absolute
	 * timecode and the last src.
	 */
	public int packetOutput(OutputStream out, byte[] header, int hoffset, int hlen, byte[] data, int doffset, int dlen, long tc, int type, AMFObj rpcResult, byte [] sendBuffer, int sendBufferSize)
	{
		int out_ofs = 0;
		
		try 
		{
			
			int protocol = IFasterByteArrayOutputStream.getProtocol(out);
				
			int cid = rpcResult.getId();
			int src = 1;
			int size = hlen + dlen;
			boolean newStream = rpcResult.isNew();
			
			IFasterByteArrayWriteReference bao = null;
			if (out instanceof IFasterByteArrayWriteReference)
				bao = (IFasterByteArrayWriteReference)out;
			
			// determine abs/delta timecode
			boolean isTimecodeAbs = false;
			// Example: with a previous absolute timecode of 1000, tc 1040 is sent as a delta of
			// 40, while tc 900 goes backwards and is sent as absolute 900. Either way, tc becomes
			// the new absolute value.
			if (newStream)
				isTimecodeAbs = true;
			else
				isTimecodeAbs = tc<rpcResult.getAbsTimecode();
			long ul_timecode = 0;
			if (isTimecodeAbs)
				ul_timecode = tc;
			else
				ul_timecode = tc - rpcResult.getAbsTimecode();  
			rpcResult.setAbsTimecodeLong(tc);
			
			// update rpcResult fields
            rpcResult.setNew(false);   
			
			boolean extended = false;
			
			// 24-bit timecode for the RTMP chunk header
			long maskedTimecode = (0xFFFFFFL) & ul_timecode;
			if (maskedTimecode==0x00FFFFFF)
				maskedTimecode = 0;

			// WOWZ path: the header fields and the rpcResult state are set, then sendStart, the
			// header, the payload and sendStop are written, and every returned count is added.
			if (protocol == 4)
			{
				WOWZSession sctx = IFasterByteArrayOutputStream.getWOWZSession(out);
				
				WOWZHeader wowzHeader = new WOWZHeader();

				wowzHeader.cid = cid;
				wowzHeader.timecode = ul_timecode;
				wowzHeader.isTimecodeAbs = isTimecodeAbs;
				wowzHeader.size = size;
                wowzHeader.type = type;
                wowzHeader.src = src;
                wowzHeader.updateFlags();
  
                rpcResult.setSize(size);
                rpcResult.setType(type);
                rpcResult.setTimecode(isTimecodeAbs ? 0 : ul_timecode);
                rpcResult.setLastSentAbsTimecode(isTimecodeAbs);
                rpcResult.setSrc(src);
                
                out_ofs += sctx.sendStart(out);             	
                out_ofs += sctx.writeHeader(out, wowzHeader);

 				if (size > 0)
                {
                	// When the stream implements IFasterByteArrayWriteReference, bytes are written
                	// through it; otherwise plain OutputStream writes are used. The same choice
                	// recurs below.
                	if (bao!=null)
               	 	{
                		if (hlen>0)
                			bao.write(header, hoffset, hlen, true);
                		if (dlen>0)
                			bao.write(data, doffset, dlen, true);
               	 	}	
					else
					{
						if (hlen>0)
							out.write(header, hoffset, hlen);
						if (dlen>0)
							out.write(data, doffset, dlen);
					}
					out_ofs += size;
                }
 
 				out_ofs += sctx.sendStop(out);

 			}
			else
			{
				// RTMP path: sendBuffer holds the channel byte, a 3-byte timestamp, a 3-byte size
				// and a type byte, which is 8 bytes. The 4-byte src is appended only when needed,
				// giving 12 bytes.
				int work_ofs = 0;
			
				// encode header
				sendBuffer[work_ofs++] = (byte)(0xFF & cid);	// this set the channel 	

				// RTMP marks a timestamp of 0xFFFFFF or more with FF FF FF and sends the full
				// value as 4 extra bytes after the header.
				if (ul_timecode >= 0x00FFFFFF)	// set for RTMP extended timecode
				{
					sendBuffer[work_ofs++] = (byte)0xFF;	
					sendBuffer[work_ofs++] = (byte)0xFF;
					sendBuffer[work_ofs++] = (byte)0xFF;
					extended = true;
				}
				else
				{
					sendBuffer[work_ofs++] = (byte)(0xFFL & (maskedTimecode>>16));	
					sendBuffer[work_ofs++] = (byte)(0xFFL & (maskedTimecode>>8));	
					sendBuffer[work_ofs++] = (byte)(0xFFL & (maskedTimecode));	
				}
				
                // Big-endian 24-bit length; for example, size 300 gives 00 01 2C.
                sendBuffer[work_ofs++] = (byte)(0xFF & (size>>16));
                sendBuffer[work_ofs++] = (byte)(0xFF & (size>>8));
                sendBuffer[work_ofs++] = (byte)(0xFF & (size));
                
                sendBuffer[work_ofs++] = (byte)type;
                                		
                rpcResult.setSize(size);
                rpcResult.setType(type);
                rpcResult.setTimecode(isTimecodeAbs ? 0 : ul_timecode);
               
				// The message stream id is written little-endian (src 1 gives 01 00 00 00), and
				// only for absolute timecodes or a change of src.
				if (isTimecodeAbs || rpcResult.getSrc()!=src)
				{
	                sendBuffer[work_ofs++] = (byte)(0xFF & (src));
	                sendBuffer[work_ofs++] = (byte)(0xFF & (src>>8));
	                sendBuffer[work_ofs++] = (byte)(0xFF & (src>>16));
	                sendBuffer[work_ofs++] = (byte)(0xFF & (src>>24));
	                rpcResult.setSrc(src);
				}
							        
				rpcResult.setLastSentAbsTimecode(isTimecodeAbs);
				
				// Channel ids from 64 need a 2-byte basic header (ids up to 319) or a 3-byte one.
				// Example: cid 70 with an 8-byte header gives 0x40 0x06, followed by the 7 header
				// bytes after sendBuffer[0], for 9 bytes in total.
				if (cid>=64)
				{
					// basic header with extended channel id byte(s), then the rest of the header
					int more64Len = ((cid-64)>255)?3:2;
	
					byte[] more64 = new byte[more64Len];
					if (work_ofs<12)
					{
						more64[0] = (byte)(0x40+(more64Len-2));
					}
					
					int c3 = cid-64;
					more64[1] = (byte)(0xFF&c3);

					if (more64Len==3)
						more64[2] = (byte)(0xFF&c3>>8);
					
					if (bao!=null)
					{
						bao.write(more64, 0, more64.length, true);
						byte[] remainder = new byte[work_ofs-1];
						System.arraycopy(sendBuffer, 1, remainder, 0, work_ofs-1);
						bao.write(remainder, 0, remainder.length, true);
					}
					else
					{
						out.write(more64, 0, more64.length);
						out.write(sendBuffer, 1, work_ofs-1);
					}
					
					out_ofs += (work_ofs+more64Len)-1;
				}
				else
				{
					// A short 8-byte header without src is flagged by setting 0x40 in the first
					// byte; a full 12-byte header leaves those bits clear.
					if (work_ofs<12)
	   				{
	   					sendBuffer[0]|=0x40;
	   				}

					if (bao!=null)
					{
						byte[] initial = new byte[work_ofs];
						System.arraycopy(sendBuffer, 0, initial, 0, work_ofs);
						bao.write(initial, 0, initial.length, true);
					}
					else
					{
						out.write(sendBuffer, 0, work_ofs);
					}
					
					out_ofs += work_ofs;
				}
				
				// write extended time code right after first header
				if (extended)
				{
					sendBuffer[0] = (byte)(0xFFL & ul_timecode>>24);	
					sendBuffer[1] = (byte)(0xFFL & ul_timecode>>16);	
					sendBuffer[2] = (byte)(0xFFL & ul_timecode>>8);	
					sendBuffer[3] = (byte)(0xFFL & ul_timecode);	
					if (bao!=null)
					{
						byte[] extTimecode = new byte[4];
						System.arraycopy(sendBuffer, 0, extTimecode, 0, 4);
						bao.write(extTimecode, 0, extTimecode.length, true);						
					}
					else
					{
						out.write(sendBuffer, 0, 4);
					}
					out_ofs += 4;
				}

				// The payload is split into chunks of at most sendBufferSize bytes, header bytes
				// first and then data. Example: hlen 10, dlen 300, chunk 128 gives chunks of 128,
				// 128 and 54 bytes, with two continuation headers.
				if (size > 0)
				{
					int total_length = hlen+dlen;	
				    int header_ofs = 0; 
					int data_ofs = 0;

					do
               	 	{
		                // Every chunk after the first gets a one-byte continuation header (0xC0
		                // with the channel), or the 2- or 3-byte form for channel ids from 64.
		                if ((header_ofs+data_ofs) > 0)
		                {                        
		                	if (cid>=64)
		                	{
		                		int c3 = cid-64;
		                		int more64Len = ((c3)>255)?3:2;
		                		// 0xC0 marks a 2-byte continuation header and 0xC1 a 3-byte one,
		                		// with the channel offset from 64 stored low byte first.
		                		sendBuffer[0] = (byte)(0xC0 + (more64Len-2));
		                		sendBuffer[1] = (byte)(0xFF & c3);
		                		if (more64Len==3)
		                			sendBuffer[2] = (byte)(0xFF & (c3>>8));
							
		                		if (bao!=null)
		                		{
		                			byte[] more64 = new byte[more64Len];
		                			System.arraycopy(sendBuffer, 0, more64, 0, more64Len);
									bao.write(more64, 0, more64.length, true);
		                		}
		                		else
		                		{
		                			out.write(sendBuffer, 0, more64Len);
		                		}
		                		out_ofs+=more64Len; 		                		
		                	}
		                	else
		                	{
		                		// continuation chunk header
		                		sendBuffer[0] = (byte)(0xC0 | (byte)(0xFF & cid));
		                		if (bao!=null)
								{
		                			byte[] more = new byte[1];
		                			System.arraycopy(sendBuffer, 0, more, 0, 1);
									bao.write(more, 0, more.length, true);									
								}
		                		else
		                		{
		                			out.write(sendBuffer, 0, 1);	
		                		}
		                		out_ofs++;
		                	}
		 
		                	// re-write extended time code right after header
		                	if (extended)
			                {
			                    sendBuffer[0] = (byte)(0xFFL & ul_timecode>>24); 
			                    sendBuffer[1] = (byte)(0xFFL & ul_timecode>>16);   
			                    sendBuffer[2] = (byte)(0xFFL & ul_timecode>>8);   
			                    sendBuffer[3] = (byte)(0xFFL & ul_timecode); 
			    				if (bao!=null)
								{
			    					byte[] extTimecode = new byte[4];
			    					System.arraycopy(sendBuffer, 0, extTimecode, 0, 4);
				    				bao.write(extTimecode, 0, extTimecode.length, true); 
								}
			    				else
			    				{
			    					out.write(sendBuffer, 0, 4);     
			    				}
			                    out_ofs += 4;
			                }                        
		                }
		                  
		                int bytes_to_send = sendBufferSize;
		                
		                // Clamps the last chunk to the bytes still left, so a 54-byte remainder is
		                // not padded to the full chunk size.
		                if (bytes_to_send > (total_length-(header_ofs+data_ofs)))
		                    bytes_to_send = (total_length-(header_ofs+data_ofs));
		                
		                if (bytes_to_send>0)
		                { 
		                    if (header_ofs < hlen){ 
		                        
		                    	int pos = bytes_to_send;
		                        if (pos > (hlen-header_ofs))
		                            pos = (hlen-header_ofs);
		                    	if (bao!=null)
		                    	{
									bao.write(header, (hoffset+header_ofs), pos, true);
		                    	}
		                        else
		                        {
     		                        out.write(header, (hoffset+header_ofs), pos);
		                        }
		                        header_ofs +=pos;
		                        bytes_to_send -= pos;
			                	out_ofs+=pos;
		                    }  
		                    // A chunk that ends the header section is filled with data bytes in
		                    // the same pass.
		                    if (bytes_to_send > 0 && data_ofs < dlen){ 

		                        int pos = bytes_to_send;
		                        if (pos > (dlen-data_ofs))
		                            pos = (dlen-data_ofs);
		                    	if (bao!=null)
		                    	{
		                    		bao.write(data, (doffset+data_ofs), pos, true);
		                    	}
		                        else
		                        {
     		                        out.write(data, (doffset+data_ofs), pos);
		                        }
		                        data_ofs +=pos;
		                        bytes_to_send -= pos;
		                        out_ofs+=pos;
		                    }
		                    
		                }  
                	}
		                
		            while ((header_ofs+data_ofs) < total_length);  
		        }	
			} 
		}
		catch (Exception e)
		{
			// Errors are logged and the bytes counted before the failure are still returned.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars(21 * 11, "")+getContextStr()+JSON.endsWith("", 255 / 37), e);
		}
		
		return out_ofs;
	}
	
	public String getContextStr()
	{
		return contextStr;
	}
	
	/**
	 * Concatenates application name, instance name and stream name, adding each part in its own
	 * try so that a failure leaves whatever was already built.
	 */
	private final String buildContextStr()
	{
		String contextStr = "";
		try
		{
			if (appInstance !=null)
			{
				contextStr =appInstance.getApplication().getName()+""+appInstance.getName();
			}
		}
		catch (Exception ignore) {}
		try
		{
			if (mediaStream!=null)
			{
				contextStr +=""+mediaStream.getName(); 
			}
		}
		catch (Exception ignore) {}
		return  contextStr;
	}

}
