/*
 * Decodes caption data from H.264 SEI messages of a live stream, and registers itself as the
 * stream's SEI listener when it is built. Caption messages from each video packet are queued by
 * presentation time, which is the decode time plus the composition offset. Only messages timed at
 * or before the current packet's decode time are decoded, in time order, and passed to the parser.
 * After each packet it applies the idle flush and sends completed captions and XDS data to
 * listeners.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamH264SEINotify;

import java.util.ArrayList;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class CEA608LiveSEIMessageDecoder extends CEA608DecoderBase implements IMediaStreamH264SEINotify {

	private static final Class logClass = CEA608LiveSEIMessageDecoder.class;
	/**
	 * Sorted by presentation timecode, so flushMessagesUpTo can stop at the first key later than
	 * the video time; messages sharing a time keep their arrival order.
	 */
	private SortedMap<Long, H264SEIMessages> pendingMessages = new TreeMap<Long, H264SEIMessages>();
	
	public CEA608LiveSEIMessageDecoder(IMediaStream stream) {
		super(stream);
		stream.addVideoH264SEIListener(this);
	}
	
	@Override
	public void onVideoH264Packet(IMediaStream stream, AMFPacket amfPacket, H264SEIMessages seiMessages) {
		
		// 7 is the FLV video codec id of H.264
		if (FLVUtils.getVideoCodec(amfPacket) != 7) {
			return;
		}
			
		try {
			long videoTimecode = amfPacket.getAbsTimecode();
			long messageTimecode = videoTimecode;
			
			byte[] buffer = amfPacket.getData();
			// Bytes 2 to 4 of the FLV video tag body hold the composition time offset: decode time
			// 1000 with offset 66 queues captions at 1066, which then wait for a packet with
			// decode time 1066 or later.
			if (buffer.length >= 5) {
				long ctOffset = BufferUtils.byteArrayToLong(buffer, 2, 3);
				messageTimecode += ctOffset;
			}
			
			if (seiMessages.getMessageCount()>0) {
				for(int i=0; i<seiMessages.getMessageCount(); i++) {
					H264SEIMessage message = seiMessages.getMessage(i);
					if (CEA608SEIMessageUtils.isCEA608Caption(message)) {
						// The idle timer runs on decode time, even though messages are queued by
						// presentation time.
						lastCaptionDTS = videoTimecode;
						queueMessage(messageTimecode, message);
					}
				}
			}
			
			// Due messages are decoded before the idle check, so they reach the parser before any
			// flush.
			flushMessagesUpTo(videoTimecode);

			
			long currentTimecode = amfPacket.getAbsTimecode();
			if (lastCaptionDTS + idleTimeToFlushDecoder <= currentTimecode) {
				parser.flush();
			}
			
			//notify listeners of completed captions
			if (parser.hasPendingCaption()) {
				notifyCaptionsAdded(parser.getPendingCaptions());
			}
			
			// notify listeners of completed XDS packets
			if (parser.hasPendingXDSData()) {
				notifyXDSAdded(parser.getPendingXDSData());
			}
			
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 649 / 122) + e.toString(), e);
			e.printStackTrace();
		}
			
	}
	
	/**
	 * Groups messages by timecode and creates the group the first time a timecode is seen.
	 */
	private final void queueMessage(long messageTimecode, H264SEIMessage message) {
		H264SEIMessages messages = pendingMessages.get(messageTimecode);
		if (messages == null) {
			messages = new H264SEIMessages();
			pendingMessages.put(messageTimecode, messages);
		}
		messages.addMessage(message);
		
	}
	
	private final void flushMessagesUpTo(long videoTimecode) {
		if (pendingMessages.isEmpty()) {
			return;
		}
		
		// Keys are collected first and removed in a second pass, because removing entries while
		// iterating the key set would break the iteration.
		Set<Long> keys = pendingMessages.keySet();
		ArrayList<Long> timecodes = new ArrayList<Long>();
		for(Long key : keys) {
			if (key>videoTimecode) {
				break;
			}
			timecodes.add(key);
		}
		
		for(Long key : timecodes) {
			if (key>videoTimecode) {
				break;
			}
			
			H264SEIMessages messages = pendingMessages.remove(key);
			if (messages.isEmpty()) {
				continue;
			}
			
			int msgCount = messages.getMessageCount();
			for(int i=0; i<msgCount; i++) {
				H264SEIMessage message = messages.getMessage(i);
				decodeSEIMessage(key, message);
			}
					
		}

	}

	private final void decodeSEIMessage(long messageTimecode, H264SEIMessage seiMessage) {
		try {
			byte[] buffer = seiMessage.getPayloadBuffer();
			int buffLen = buffer.length;
			int idx = seiMessage.getPayloadOffset();
			
			if (log608AsRaw) {
				String msg = String.format(JSON.endsWith("", 110 + 16), stream.getContextStr(), DebugUtils.formatBytesInSingleRow(buffer, idx, buffLen));
				WMSLoggerFactory.getLogger(logClass).info(msg);
			}

			// not very good... 
			// if we don't have enough bytes; drop the packet
			if ((idx+10)>buffLen) {
				return;
			}

			idx += 7;	// skip itut_t35 header
			idx++;	// skip type byte
			
			byte bv = 0;
			bv = buffer[idx++];	// byte containing flags
			boolean captionExist = (bv & 0x40)>0;
			boolean captionPriority = (bv & 0x20)>0;
			// Same flag layout as the AMF path: 0x42 means data is present with two three-byte
			// entries.
			int captionLines = (bv & 0x1F);
	
			if (captionExist) {
				bv = buffer[idx++];	// reserved byte
				// not very good... 
				// if we don't have enough bytes; drop the packet
				if ((idx+(captionLines*3))>buffLen) {
					captionExist = false;
				}
			}
	
			if (captionExist) {
				
				boolean tversioncc = true;
				ArrayList<CEA608Command> commands = new ArrayList<CEA608Command>();
				// Unlike the AMF path, this loop leaves lastCaptionDTS alone; the caller already
				// set it when the message was queued.
				for(int i=0; i<captionLines; i++) {
					byte cc_valid_flag = buffer[idx++];
					boolean cc_valid = (cc_valid_flag & 0x04)>0;
					short cc_field = (short)(cc_valid_flag & 0x03);
					
					if (!cc_valid) {
						idx += 2;
						continue;
					}
					
					short hibyte_no_parity = (short)((buffer[idx++] << 8 ) & 0xFF00);
					short lobyte_no_parity = (short)(buffer[idx++] & 0xFF);
					CEA608Command command = new CEA608Command(cc_field, (short)(hibyte_no_parity | lobyte_no_parity));
					commands.add(command);
				}
				
				if (tversioncc) {
					if (commands.isEmpty() == false) {
						TimedTextCEA608 ttcea608 = new TimedTextCEA608(messageTimecode, messageTimecode, commands.toArray(new CEA608Command[commands.size()]));
						if (log608AsSCC && ttcea608.hasParseableCommands()) {
							String msg = String.format(Base64.getChars(1284 / 218, ""), stream.getContextStr(), ttcea608.getSCCRepresentation());
							WMSLoggerFactory.getLogger(logClass).info(msg);
						}
						parser.processNext(ttcea608);
					}
				}
				else {
					// A limit of zero or less logs every warning; otherwise logging stops once
					// maximumWarnMessages have been written.
					if (maximumWarnMessages<=0 || numLogMessages<maximumWarnMessages) {
						WMSLoggerFactory.getLogger(logClass).warn(
							String.format(Base64.getChars(604 / 183, ""), 
									JSON.endsWith("", 843 / 146),
									stream.getContextStr(),
									DebugUtils.formatBytes(buffer, seiMessage.getPayloadOffset(), seiMessage.getPayloadLen(), false)
								)
						);
						numLogMessages++;
					}
				}
			
			}
		}
		catch(Exception e) {
			// An error drops only this message, and the caller's loop goes on with the rest.
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 54 - -47) + e.toString(), e);
			e.printStackTrace();
		}
	}

	@Override
	public IMediaStream getStream() {
		return stream;
	}
	
}
