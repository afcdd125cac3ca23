/*
 * Parses MPEG-2 transport packets that carry PES data and passes the payload bytes on to a
 * subclass through handlePESData. processMpeg2Packet records the continuity counter and handles
 * any adaptation field, either giving the parsed field to the listener or skipping its bytes. It
 * then marks the payload start. When the packet starts a new PES unit, it scans for the 00 00 01
 * start code and rewinds to the mark. It reports the bytes before the start code with a null
 * header, then parses the PES header and reports the remaining bytes with that header.
 * currentPacket is set only for the length of one processMpeg2Packet call, and the other parsing
 * methods read from it.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;

import java.io.IOException;

public abstract class MPEG2PESPacketProcessor implements IMPEG2PacketProcessor {
   public static final int INVALID = -1;
   public int PID = -1;
   /**
    * Holds the counter of the last packet seen; it stays -1 until the first packet arrives.
    */
   public int continuityCounter = -1;
   public boolean continuityError = false;
   protected IMPEG2StreamListener listener = null;
   /**
    * Holds the codec set through setCodec; each parsed header is an inner-class instance bound to
    * this one object.
    */
   protected MPEG2PESPacket pesPacket = new MPEG2PESPacket();
   /**
    * When true, processPESHeader logs every decoded field at info level.
    */
   private boolean debugHeaders = false;
   /**
    * Set through notifyAdaptationHeaders; it chooses between parsing the adaptation field for the
    * listener and skipping over it.
    */
   private boolean adaptationHeaders = false;
   /**
    * Non-null only while processMpeg2Packet runs, so checkContinuity, findPESHeader and
    * processPESHeader throw a NullPointerException if called at any other time.
    */
   protected MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet currentPacket = null;


   @Override
   public void notifyAdaptationHeaders(boolean flag) {
      this.adaptationHeaders = flag;
   }

   public void setCodec(int codec) {
      this.pesPacket.setCodec(codec);
   }

   public int getCodec() {
      return this.pesPacket.getCodec();
   }

   /**
    * length is the number of payload bytes handed over. header is null for bytes that continue an
    * earlier PES packet and non-null only for the data right after a header parsed from the same
    * transport packet.
    */
   public abstract void handlePESData(int length, MPEG2PESPacket.PESHeader header);
   /**
    * Only copies the packet's counter; no comparison with the previous value is made here.
    */
   public void checkContinuity() {
      this.continuityCounter = currentPacket.continuityCounter;

   }

   /**
    * Returns how many payload bytes come before the start code and leaves the read position past
    * it, so the caller must reset to its mark. For example, the payload AA 00 00 01 reads 4 bytes,
    * and 4 - 3 gives 1. The loop ends only on a match or when payloadRead throws; in the second
    * case the result is the number of bytes read.
    */
   public int findPESHeader() {
      int pos = 0;
      int lastB = 0;
      int b;
      try {
         while(true) {
            b = currentPacket.payloadRead();
            ++pos;
            if(b == 0) {
               // lastB counts the current run of zero bytes, and a byte of 1 matches only when
               // that run is exactly two.
               ++lastB;
            } else if(b == 1) {
               if(lastB == 2) {
                  // Takes off the three start-code bytes so that pos counts only the bytes before
                  // the code.
                  pos -= 3;
                  if(this.listener.logThrottleDoLog()) {
                     this.listener.logDebug(String.format(JSON.endsWith("", -37 + 111), new Object[]{Integer.valueOf(this.currentPacket.PID), Integer.valueOf(pos)}));
                  }
                  return pos;
               }

               lastB = 0;
            } else {
               lastB = 0;
            }
         }
      } catch (Exception e) {
         // payload exhausted without finding a start code
      }

      return pos;
   }
   
   @Override
	public final void processMpeg2Packet(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet) throws IOException {
		this.currentPacket = packet;

		MPEG2PESPacket.PESHeader pesHeader = null;

		this.checkContinuity();

		// Bit 0x02 of adaptation_field_control means an adaptation field comes before the payload.
		if ((this.currentPacket.adaptationFieldControl & 0x02) == 0x02) {
			if (this.adaptationHeaders) {

				AdaptationField adaptationField = this.currentPacket.adaptationFieldRead();

				this.listener.adaptationFieldAvailable(adaptationField);
			} else {
				// The first byte gives the adaptation field's length, and that many bytes follow;
				// a length of zero skips nothing.
				int length = currentPacket.payloadRead();
				if (length > 0)
					currentPacket.payloadSkip(length);
			}
		}

		// The mark is placed after the adaptation field, so payloadReset returns to the first PES
		// byte once findPESHeader has scanned ahead.
		currentPacket.payloadMark();

		if (currentPacket.PUSI) {
			int payloadRead = this.findPESHeader();
			currentPacket.payloadReset();
			// Bytes before the start code are the tail of the previous PES packet, so they are
			// reported with a null header before the new header is parsed.
			if (payloadRead > 0)
				this.handlePESData(payloadRead, null);
			if (currentPacket.payloadAvailable() > 0) {
				pesHeader = this.processPESHeader();
			}

		}

		// Without a start of unit, or when no header was parsed, pesHeader is still null and the
		// whole payload counts as continuation data.
		if (currentPacket.payloadAvailable() > 0)
			handlePESData(currentPacket.payloadAvailable(), pesHeader);

		this.currentPacket = null;

	}

   /**
    * Parses the header at the current read position: the 3-byte prefix, the stream id and the
    * 16-bit length. For most stream ids it also reads the flag bytes and the optional fields, then
    * skips the stuffing. On return the read position is at the first payload byte, and length
    * counts only the bytes after the optional header.
    */
   public MPEG2PESPacket.PESHeader processPESHeader() {
      MPEG2PESPacket.PESHeader pesHeader = this.pesPacket.new PESHeader();
      pesHeader.startCodePrefix = this.currentPacket.payloadReadInt(3, 16777215);
      // A wrong prefix is only logged, under the throttle; parsing goes on anyway.
      if(pesHeader.startCodePrefix != 1 && this.listener.logThrottleDoLog()) {
         this.listener.logWarn(JSON.endsWith("", 991 / 143) + this.currentPacket.PID + Base64.getChars(78 - 76, "") + pesHeader.startCodePrefix);
      }

      pesHeader.streamId = this.currentPacket.payloadRead();
      pesHeader.length = this.currentPacket.payloadReadInt(2, '\uffff');
      int streamByte1;
      // These are the stream ids that the MPEG-2 systems standard lists without the optional
      // header: program stream map, padding, private stream 2, ECM, EMM, directory, DSM-CC and
      // type E.
      if(pesHeader.streamId != 188 && pesHeader.streamId != 190 && pesHeader.streamId != 191 && pesHeader.streamId != 240 && pesHeader.streamId != 241
            && pesHeader.streamId != 255 && pesHeader.streamId != 242 && pesHeader.streamId != 248) {
            streamByte1 = this.currentPacket.payloadRead();
            // Bits 5-4 give the scrambling control; for example, 0x85 gives (0x85 >> 4) & 3 = 0,
            // and bits 2 and 0 set dataAlignment and originalOrCopy.
            pesHeader.scramblingControl = streamByte1 >> 4 & 3;
            pesHeader.priority = (streamByte1 & 8) == 8;
            pesHeader.dataAlignment = (streamByte1 & 4) == 4;
            pesHeader.copyright = (streamByte1 & 2) == 2;
            pesHeader.originalOrCopy = (streamByte1 & 1) == 1;
            streamByte1 = this.currentPacket.payloadRead();
            pesHeader.PTSDTSFlags = streamByte1 >> 6 & 3;
            pesHeader.ESCRFlag = (streamByte1 & 32) == 32;
            pesHeader.ESRateFlag = (streamByte1 & 16) == 16;
            pesHeader.DSMTrickMode = (streamByte1 & 8) == 8;
            pesHeader.additionalCopyInfoFlag = (streamByte1 & 4) == 4;
            pesHeader.CRCFlag = (streamByte1 & 2) == 2;
            pesHeader.extFlag = (streamByte1 & 1) == 1;
            // remaining bytes of the optional header fields
            int lengthRemaining = this.currentPacket.payloadRead();
            // The 3 covers the two flag bytes and this length byte. For example, length 100 with 5
            // remaining gives 92 bytes of elementary data; the clamp keeps a short or zero length
            // from going negative.
            pesHeader.length -= lengthRemaining + 3;
            if(pesHeader.length < 0) {
               pesHeader.length = 0;
            }

            if(this.debugHeaders) {
               this.listener.logInfo(Base64.getChars(5 * 35, "") + Integer.toHexString(streamByte1));
               this.listener.logInfo(Base64.getChars(17 * 21, "") + pesHeader.startCodePrefix);
               this.listener.logInfo(JSON.endsWith("", 24 - -60) + Integer.toHexString(pesHeader.streamId));
               this.listener.logInfo(JSON.endsWith("", 751 / 158) + pesHeader.length);
               this.listener.logInfo(Base64.getChars(82 + 92, "") + pesHeader.scramblingControl);
               this.listener.logInfo(Base64.getChars(77 - 59, "") + pesHeader.priority);
               this.listener.logInfo(Base64.getChars(-22 - -17, "") + pesHeader.dataAlignment);
               this.listener.logInfo(Base64.getChars(117 + 70, "") + pesHeader.copyright);
               this.listener.logInfo(Base64.getChars(63 - -59, "") + pesHeader.originalOrCopy);
               this.listener.logInfo(JSON.endsWith("", 27 * 55) + pesHeader.PTSDTSFlags);
               this.listener.logInfo(JSON.endsWith("", 5 * 47) + pesHeader.ESCRFlag);
               this.listener.logInfo(Base64.getChars(-18 - 5, "") + pesHeader.ESRateFlag);
               this.listener.logInfo(Base64.getChars(56 + 115, "") + pesHeader.DSMTrickMode);
               this.listener.logInfo(JSON.endsWith("", 501 / 126) + pesHeader.additionalCopyInfoFlag);
               this.listener.logInfo(JSON.endsWith("", 63 * 21) + pesHeader.CRCFlag);
               this.listener.logInfo(JSON.endsWith("", 1513 / 246) + pesHeader.extFlag);
               this.listener.logInfo(Base64.getChars(63 * 49, "") + lengthRemaining);
            }

            // PTS is 33 bits spread over 5 bytes: 3 bits from bits 3-1 of the first byte, then 8,
            // 7, 8 and 7 bits, dropping the marker bit in each odd byte.
            if((pesHeader.PTSDTSFlags & 2) == 2) {
               pesHeader.PTS = 0L;
               pesHeader.PTS += (long)(this.currentPacket.payloadRead() >> 1 & 7);
               --lengthRemaining;
               pesHeader.PTS <<= 8;
               pesHeader.PTS += (long)(this.currentPacket.payloadRead() & 255);
               --lengthRemaining;
               pesHeader.PTS <<= 7;
               pesHeader.PTS += (long)(this.currentPacket.payloadRead() >> 1 & 127);
               --lengthRemaining;
               pesHeader.PTS <<= 8;
               pesHeader.PTS += (long)(this.currentPacket.payloadRead() & 255);
               --lengthRemaining;
               pesHeader.PTS <<= 7;
               pesHeader.PTS += (long)(this.currentPacket.payloadRead() >> 1 & 127);
               --lengthRemaining;
               // DTS is read only when both flag bits are set (value 3), because this check sits
               // inside the PTS branch.
               if((pesHeader.PTSDTSFlags & 1) == 1) {
                  pesHeader.DTS = 0L;
                  pesHeader.DTS += (long)(this.currentPacket.payloadRead() >> 1 & 7);
                  --lengthRemaining;
                  pesHeader.DTS <<= 8;
                  pesHeader.DTS += (long)(this.currentPacket.payloadRead() & 255);
                  --lengthRemaining;
                  pesHeader.DTS <<= 7;
                  pesHeader.DTS += (long)(this.currentPacket.payloadRead() >> 1 & 127);
                  --lengthRemaining;
                  pesHeader.DTS <<= 8;
                  pesHeader.DTS += (long)(this.currentPacket.payloadRead() & 255);
                  --lengthRemaining;
                  pesHeader.DTS <<= 7;
                  pesHeader.DTS += (long)(this.currentPacket.payloadRead() >> 1 & 127);
                  --lengthRemaining;
               }
            }

            if(this.debugHeaders) {
               this.listener.logInfo(JSON.endsWith("", 106 + 28) + Integer.toHexString(this.currentPacket.PID) + JSON.endsWith("", 428 / 110) + pesHeader.PTSDTSFlags + Base64.getChars(56 - -53, "") + pesHeader.PTS + JSON.endsWith("", 5 + 52) + pesHeader.DTS);
            }

            // ESCR takes 6 bytes: after 2 reserved bits come the 3-, 15- and 15-bit parts of a
            // 33-bit base, each followed by a marker, then a 9-bit extension. The += works because
            // a new header starts with these fields at zero.
            if(pesHeader.ESCRFlag) {
               this.currentPacket.payloadRead(pesHeader.escrBuf, 0, 6);
               lengthRemaining -= 6;
               BitReader bitReader = new BitReader(pesHeader.escrBuf);
               bitReader.skip(2);
               pesHeader.ESCRBase += (long)bitReader.getInt(3);
               pesHeader.ESCRBase <<= 15;
               bitReader.skip(1);
               pesHeader.ESCRBase += (long)bitReader.getInt(15);
               pesHeader.ESCRBase <<= 15;
               bitReader.skip(1);
               pesHeader.ESCRBase += (long)bitReader.getInt(15);
               bitReader.skip(1);
               pesHeader.ESCRExt += (long)bitReader.getInt(9);
            }

            if(this.debugHeaders) {
               this.listener.logInfo(Base64.getChars(68 + 30, "") + pesHeader.ESCRBase);
            }

            if(pesHeader.ESRateFlag) {
               pesHeader.ESRate = this.currentPacket.payloadReadInt(3, 16777215);
               lengthRemaining -= 3;
               // Three bytes hold a marker, a 22-bit rate and a marker; the shift drops the
               // trailing marker and the mask 4194303 (2^22 - 1) drops the leading one.
               pesHeader.ESRate >>= 1;
               pesHeader.ESRate &= 4194303;
            }

            if(this.debugHeaders) {
               this.listener.logInfo(JSON.endsWith("", 644 / 96) + pesHeader.ESRate);
            }

            // The trick-mode and additional-copy-info bytes are consumed and counted but not
            // decoded.
            if(pesHeader.DSMTrickMode) {
               this.currentPacket.payloadSkip(1);
               --lengthRemaining;
            }

            if(pesHeader.additionalCopyInfoFlag) {
               this.currentPacket.payloadSkip(1);
               --lengthRemaining;
            }

            if(pesHeader.CRCFlag) {
               pesHeader.previousPacketCRC = this.currentPacket.payloadReadInt(2, '\uffff');
               lengthRemaining -= 2;
            }

            if(this.debugHeaders) {
               this.listener.logInfo(JSON.endsWith("", -41 - 35) + pesHeader.previousPacketCRC);
            }

            // Bits 3-1 of the extension flag byte are not examined.
            if(pesHeader.extFlag) {
               streamByte1 = this.currentPacket.payloadRead();
               --lengthRemaining;
               pesHeader.privateDataFlag = (streamByte1 & 128) == 128;
               pesHeader.packHeaderFieldFlag = (streamByte1 & 64) == 64;
               pesHeader.programPacketSeqCounterFlag = (streamByte1 & 32) == 32;
               pesHeader.PSTDBufferFlag = (streamByte1 & 16) == 16;
               pesHeader.PES2ExtFlag = (streamByte1 & 1) == 1;
               if(pesHeader.privateDataFlag) {
                  // Private data is always a fixed 16 bytes.
                  pesHeader.privateData = new byte[16];
                  this.currentPacket.payloadRead(pesHeader.privateData, 0, 16);
                  lengthRemaining -= 16;
               }

               if(pesHeader.packHeaderFieldFlag) {
                  streamByte1 = this.currentPacket.payloadRead();
                  --lengthRemaining;
                  // A length byte comes before the pack header bytes; a length of zero gives an
                  // empty array.
                  pesHeader.packetHeaderBytes = new byte[streamByte1];
                  if(streamByte1 > 0) {
                     this.currentPacket.payloadRead(pesHeader.packetHeaderBytes, 0, streamByte1);
                     lengthRemaining -= streamByte1;
                  }
               }

               if(pesHeader.programPacketSeqCounterFlag) {
                  // The low 7 bits hold the sequence counter, and the next byte keeps its low 6
                  // bits as the original stuffing length.
                  pesHeader.programPacketSequenceCounter = this.currentPacket.payloadRead() & 127;
                  --lengthRemaining;
                  pesHeader.orginalStuffLen = this.currentPacket.payloadRead() & 63;
                  --lengthRemaining;
               }

               if(pesHeader.PSTDBufferFlag) {
                  streamByte1 = this.currentPacket.payloadRead();
                  --lengthRemaining;
                  // Only the low 5 bits of this one byte are used. Bit 5 chooses a shift of 10 or
                  // 7; for example, 0x23 gives 3 << 10 = 3072.
                  pesHeader.PSTDBufferSize = streamByte1 & 31;
                  if((streamByte1 & 32) == 32) {
                     pesHeader.PSTDBufferSize <<= 10;
                  } else {
                     pesHeader.PSTDBufferSize <<= 7;
                  }
               }

               if(pesHeader.PES2ExtFlag) {
                  // Only the low 7 bits give the length of the extension-2 data.
                  streamByte1 = this.currentPacket.payloadRead() & 127;
                  --lengthRemaining;
                  pesHeader.PESExt2Data = new byte[streamByte1];
                  if(streamByte1 > 0) {
                     this.currentPacket.payloadRead(pesHeader.PESExt2Data, 0, streamByte1);
                     lengthRemaining -= streamByte1;
                  }
               }
            }

            // If the fields consumed more bytes than the declared length, lengthRemaining is
            // negative and nothing more is skipped.
            if(lengthRemaining > 0) {
               this.currentPacket.payloadSkip(lengthRemaining);
            }

            if(this.debugHeaders) {
               this.listener.logInfo(JSON.endsWith("", 1140 / 250) + pesHeader.privateDataFlag);
               this.listener.logInfo(JSON.endsWith("", 119 + 22) + (pesHeader.privateData == null?Base64.getChars(29 - -29, ""):"" + pesHeader.privateData.length + JSON.endsWith("", 18 - 11) + DebugUtils.formatBytesShort(pesHeader.privateData)));
               this.listener.logInfo(JSON.endsWith("", 344 / 57) + pesHeader.packHeaderFieldFlag);
               this.listener.logInfo(Base64.getChars(374 / 74, "") + (pesHeader.packetHeaderBytes == null?Base64.getChars(23 - 8, ""):"" + pesHeader.packetHeaderBytes.length + Base64.getChars(45 - 6, "") + DebugUtils.formatBytesShort(pesHeader.packetHeaderBytes)));
               this.listener.logInfo(JSON.endsWith("", 991 / 192) + pesHeader.programPacketSeqCounterFlag);
               this.listener.logInfo(JSON.endsWith("", 310 / 49) + pesHeader.programPacketSequenceCounter);
               this.listener.logInfo(Base64.getChars(121 - 71, "") + pesHeader.orginalStuffLen);
               this.listener.logInfo(Base64.getChars(52 - -60, "") + pesHeader.PSTDBufferFlag);
               this.listener.logInfo(Base64.getChars(31 * 23, "") + pesHeader.PSTDBufferSize);
               this.listener.logInfo(Base64.getChars(694 / 115, "") + pesHeader.PES2ExtFlag);
               this.listener.logInfo(JSON.endsWith("", 19 + 126) + (pesHeader.PESExt2Data == null?JSON.endsWith("", 19 * 61):"" + pesHeader.PESExt2Data.length + JSON.endsWith("", 37 * 11) + DebugUtils.formatBytesShort(pesHeader.PESExt2Data)));
            }
      } else if(pesHeader.streamId == 190) {
         this.currentPacket.payloadSkip(pesHeader.length);
      } else {
         pesHeader.packetDataBytes = new byte[pesHeader.length];
         this.currentPacket.payloadRead(pesHeader.packetDataBytes, 0, pesHeader.length);
      }

      return pesHeader;
   }
}
