/*
 * Decodes caption data carried in timed AMF packets for one live stream. Each packet's valid
 * caption command pairs are wrapped in a TimedTextCEA608 stamped with the packet timecode and
 * handed to the shared parser. After each packet, and on flush, any captions or XDS data the
 * parser has completed go to listeners. If no caption has arrived for idleTimeToFlushDecoder, the
 * parser is flushed before the next packet is read.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;

public class CEA608LiveAMFDecoder extends CEA608DecoderBase {
	private static final Class logClass = CEA608LiveAMFDecoder.class;
	
	public CEA608LiveAMFDecoder(IMediaStream stream) {
		super(stream);
	}

	/**
	 * Flushes the parser and delivers what it completed, then stores the given time so the idle
	 * timer restarts from it.
	 */
	public void flush(long lastCaptionDTS) {
		parser.flush();
		//notify listeners of completed captions
		if (parser.hasPendingCaption())
			notifyCaptionsAdded(parser.getPendingCaptions());
		// notify listeners of completed XDS packets
		if (parser.hasPendingXDSData())
			notifyXDSAdded(parser.getPendingXDSData());
		this.lastCaptionDTS = lastCaptionDTS;
	}
	
	public void parseCaption(long newPacketTimecode, byte[] newPacketData) {
		try {
			if (log608AsRaw) {
				String msg = String.format(Base64.getChars(61 * 17, ""), stream.getContextStr(), newPacketTimecode, DebugUtils.formatBytesInSingleRow(newPacketData, 0, newPacketData.length));
				WMSLoggerFactory.getLogger(null).info(msg);
			}
			
			// With the last caption at 10000 and an idle time of 2000, a packet at 12000 flushes
			// the parser and restarts the timer at 12000.
			if (lastCaptionDTS+idleTimeToFlushDecoder<=newPacketTimecode) {
				parser.flush();
				lastCaptionDTS = newPacketTimecode;
			}
			
			// 00 00 00 18 B2 00 00 31 43 43 94 09 96 00 00   .............1CC..
			int packetLen = newPacketData.length;
			int idx = 0;
			byte bv = 0;
			idx += 4;	// skip userDataType + the first 3 bytes of four
			bv = newPacketData[idx++];	// 4th byte contains flags
			// Bit 0x40 marks caption data as present and the low five bits count the three-byte
			// entries: flag byte 0x43 means present with 3 entries, which need 9 bytes.
			boolean captionExist = (bv & 0x40)>0;
			boolean captionPriority = (bv & 0x20)>0;
			int captionLines = (bv & 0x1F);

			if (captionExist) {
				idx++;	// reserved byte
				// not very good... 
				// if we don't have enough bytes; drop the packet
				if ((idx+(captionLines*3))>packetLen) {
					captionExist = false;
				}
			}
			
			if (captionExist) {
				
					boolean tversioncc = true;
					ArrayList<CEA608Command> commands = new ArrayList<CEA608Command>();
					for(int i=0; i<captionLines; i++) {
						byte cc_valid_flag = newPacketData[idx++];
						boolean cc_valid = (cc_valid_flag & 0x04)>0;
						// Each entry is a flag byte (0x04 valid, low two bits the field) followed
						// by two data bytes; for an invalid entry the cursor just jumps over its
						// two data bytes.
						short cc_field = (short)(cc_valid_flag & 0x03);
						
						if (!cc_valid) {
							idx += 2;
							continue;
						}
						
						// The high byte comes first, and the masks keep Java's sign extension out
						// of the result: bytes 0x94 and 0x2C combine to 0x942C.
						short hibyte_no_parity = (short)((newPacketData[idx++] << 8 ) & 0xFF00);
						short lobyte_no_parity = (short)(newPacketData[idx++] & 0xFF);
						CEA608Command command = new CEA608Command(cc_field, (short)(hibyte_no_parity | lobyte_no_parity));
						commands.add(command);
						lastCaptionDTS = newPacketTimecode;
					}
					
					if (tversioncc && commands.isEmpty() == false) {
						TimedTextCEA608 ttcea608 = new TimedTextCEA608(newPacketTimecode, newPacketTimecode, commands.toArray(new CEA608Command[commands.size()]));
						if (log608AsSCC && ttcea608.hasParseableCommands()) {
							String msg = String.format(Base64.getChars(13 * 39, ""), stream.getContextStr(), ttcea608.getSCCRepresentation());
							WMSLoggerFactory.getLogger(logClass).info(msg);
						}
						parser.processNext(ttcea608);
					}
				
				
				if (parser.hasPendingCaption())
					notifyCaptionsAdded(parser.getPendingCaptions());
				
				if (parser.hasPendingXDSData())
					notifyXDSAdded(parser.getPendingXDSData());
				
			}
		}
		catch(Exception e) {
			// Any failure, such as a packet too short to read, is logged and that packet is
			// dropped.
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 43 * 57), e);
			e.printStackTrace();
		}
	}
	
}
