/*
 * Splits a caller's byte range into MPEG-2 transport stream packets of 188 bytes (192 with M2TS
 * time codes), decodes each 4-byte header, and hands each packet to the processor registered for
 * its PID. The caller sets a listener with listen, registers work with the startStream* methods or
 * startStream, then feeds data through processNewBuffer. Assemblers are given this object and
 * register their own processors back through startStream, so packetProcessors is the one routing
 * table they all share. Processors then pull payload bytes through the MPEG2Packet accessors.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.ads.InsertionCueingSCTE35.SITAssembler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class MPEG2MPTS
{
	/**
	 * Counts packets whose header loaded, across every buffer this instance has processed;
	 * incremented at the end of LoadPacketData.
	 */
	public long packetCount = 0;

	public static final byte TS_SYNCBYTE = 0x47;	// '<0x47>'.
	public static final int TS_PACKETLEN = 188;	// Length of transport stream packets.
	public static final int INVALID = -1;

	private IMPEG2StreamListener	streamListener = null;
	/**
	 * Routing table from PID to the processor that receives its packets; a PID holds at most one
	 * processor, and a later registration replaces an earlier one.
	 */
	private Map<Integer, IMPEG2PacketProcessor> packetProcessors = new HashMap<Integer, IMPEG2PacketProcessor>();

	private MPEG2PATAssembler patAssembler = new MPEG2PATAssembler();
	/**
	 * One PMT assembler per program entry, so a repeated startStreamPMT for the same entry is
	 * ignored.
	 */
	private Map<ProgramAssociationTable.ProgramEntry, MPEG2PMTAssembler> pmtAssemblers = new HashMap<ProgramAssociationTable.ProgramEntry, MPEG2PMTAssembler>();
	private Map<Integer, SITAssembler> sitAssemblers = new HashMap<Integer, SITAssembler>();

	private int pcrPid = INVALID;
	private boolean hasM2TSTimeCodes = false;
	/**
	 * Incremented once per MPEG2MPTSBuffer built, which is once per processNewBuffer call.
	 */
	private long bufferCount = 0;

	/**
	 * Cursor over one caller-supplied byte range; ByteBuffer.wrap shares the caller's array rather
	 * than copying it, so the array must stay unchanged while its packets are read.
	 */
	public class MPEG2MPTSBuffer
	{
		/**
		 * A single packet object is reused for every readPacket call on this buffer, so a
		 * processor must be done with a packet before the next one is read.
		 */
		private MPEG2Packet	currentPacket = null;
		private ByteBuffer byteBuffer = null;

		public class MPEG2Packet
		{
			/**
			 * View of the 184 bytes after the 4-byte header, sharing the caller's array; every
			 * payload accessor below advances its position.
			 */
			private ByteBuffer payloadBuffer = null;

			public static final byte ADAPTATION_CONTROL_PAYLOAD_ONLY		= 0x1;
			public static final byte ADAPTATION_CONTROL_ADAPATION_ONLY	= 0x2;
			public static final byte ADAPTATION_CONTROL_BOTH				= 0x3;
			public static final byte ADAPTATION_FIELD_PRESENT_MASK	= 0x2;
			public static final byte PAYLOAD_PRESENT_MASK				= 0x1;

			byte [] header 					= new byte [4];

			public boolean	transportError;				//header[1] & 0x80
			public boolean	PUSI;								// payload_unit_start_indicator																					//header[1] & 0x40
			public boolean	transportPriorty;				//header[1] & 0x20
			public int		PID;								//(header[1] & 0x1f << 8 ) + (header[2] & 0xff)

			public byte		transportScrambling;			//(header[3] & 0xc0 ) >> 6
			public byte		adaptationFieldControl;		//(header[3] & 0x30 ) >> 4
			public byte 	continuityCounter;			//(header[3] & 0x0f)

			/**
			 * Resets every field to a sentinel (PID INVALID, 0xff for the bit fields), so a failed
			 * load leaves nothing from the previous packet.
			 */
			public void clear()
			{
				payloadBuffer = null;

				transportError = false;
				PUSI = false;
				transportPriorty = false;
				PID = INVALID;
				transportScrambling = (byte) 0xff;
				adaptationFieldControl = (byte) 0xff;
				continuityCounter = (byte) 0xff;
			}

			public boolean LoadPacketData() throws IllegalArgumentException
			{
				// With M2TS time codes, each packet takes 192 bytes.
				int adjustedTS_PACKETLEN = (hasM2TSTimeCodes ? TS_PACKETLEN + 4 : TS_PACKETLEN);
				// A trailing partial packet is neither read nor carried over: with count 400 and
				// plain TS, packets load at 0 and 188, then 376 + 188 = 564 > 400 returns false
				// and the last 24 bytes are dropped.
				if(byteBuffer.position()+adjustedTS_PACKETLEN > byteBuffer.limit())
					return false;

				// M2TS packets carry a 4 byte time code before the TS packet
				if(hasM2TSTimeCodes)
					byteBuffer.get(header, 0, 4);
				// The mark falls after any time code, at the sync byte, so the reset in dumpPacket
				// returns to the start of the TS packet; the time-code bytes just read into header
				// are overwritten by the next read.
				byteBuffer.mark();

				byteBuffer.get(header, 0, 4);

				// Clears the fields, then throws; processNewBuffer catches this and gives up on
				// the rest of the buffer.
				if (header[0] != TS_SYNCBYTE)
				{
					clear();
					throw new IllegalArgumentException(JSON.endsWith("", 17 * 9) + Integer.toHexString(0xff & header[0]));
				}

				transportError 		= ((header[1] & 0x80) == 0x80);
				PUSI 					= ((header[1] & 0x40) == 0x40);
				transportPriorty 		= ((header[1] & 0x20) == 0x20);
				// PID is 13 bits: the low 5 bits of header[1] followed by header[2]. For example,
				// header bytes 0x41 0x00 give PUSI true and PID 0x100 (256).
				PID 						= (header[1] & 0x1f);
				PID <<= 8;
				PID += (header[2] & 0xff);

				transportScrambling 	= (byte)((header[3] & 0xc0) >> 6);
				adaptationFieldControl = (byte)((header[3] & 0x30) >> 4);
				continuityCounter 		= (byte)(header[3] & 0x0f);

				// Position here is an index into the backing array, because wrap with an offset
				// starts the position at that offset, so the payload view covers the right
				// absolute bytes.
				payloadBuffer = ByteBuffer.wrap(byteBuffer.array(), byteBuffer.position(), 184);
				byteBuffer.position(byteBuffer.position()+184);

				packetCount++;
				return true;
			}

			/**
			 * Must be called with the payload positioned at the adaptation field length byte.
			 * Copies the whole field into a local array first, so optional parts left unread never
			 * misalign the payload, which ends up just past the field.
			 */
			public AdaptationField adaptationFieldRead()
			{
				AdaptationField mpeg2AdaptationField = new AdaptationField();

				int adaptionLength = payloadRead();
				// A length of zero returns null, with the length byte already consumed.
				if(adaptionLength <= 0)
					return null;

				byte [] adaptionBytes = new byte[adaptionLength];
				payloadRead(adaptionBytes, 0, adaptionLength);

				ByteArrayInputStream bais = new ByteArrayInputStream(adaptionBytes);
				int b = bais.read();

				mpeg2AdaptationField.discontinuity = ((b & 0x80) == 0x80);
				mpeg2AdaptationField.randomAccess = ((b & 0x40) == 0x40);
				mpeg2AdaptationField.streamPriority = ((b & 0x20) == 0x20);
				mpeg2AdaptationField.pcrFlag = ((b & 0x10) == 0x10);
				mpeg2AdaptationField.opcrFlag = ((b & 0x08) == 0x08);
				mpeg2AdaptationField.splicingPoint = ((b & 0x04) == 0x04);
				mpeg2AdaptationField.privateDataFlag = ((b & 0x02) == 0x02);
				mpeg2AdaptationField.extension = ((b & 0x01) == 0x01);

				byte [] temp = new byte[6];

				// PCR takes 6 bytes: the first five bytes give 40 bits, and shifting right by 7
				// leaves the 33-bit 90 kHz base; the low 9 bits of the last two bytes are the 27
				// MHz extension.
				if(mpeg2AdaptationField.pcrFlag)
				{
					bais.read(temp,0,6);
					mpeg2AdaptationField.pcrClock90 = BufferUtils.byteArrayToLong(temp, 0, 5);
					mpeg2AdaptationField.pcrClock90 >>= 7;
					mpeg2AdaptationField.pcrClock27 = BufferUtils.byteArrayToLong(temp, 4, 2);
					mpeg2AdaptationField.pcrClock27 &= 0x01ff;
				}
				if(mpeg2AdaptationField.opcrFlag)
				{
					bais.read(temp,0,6);
					mpeg2AdaptationField.opcrClock90 = BufferUtils.byteArrayToLong(temp, 0, 5);
					mpeg2AdaptationField.opcrClock90 >>= 7;
					mpeg2AdaptationField.opcrClock27 = BufferUtils.byteArrayToLong(temp, 4, 2);
					mpeg2AdaptationField.opcrClock27 &= 0x01ff;
				}

				if(mpeg2AdaptationField.splicingPoint)
					mpeg2AdaptationField.splicCountdown = bais.read();
				// A length byte precedes the private data, and that many bytes are copied.
				if(mpeg2AdaptationField.privateDataFlag)
				{
					mpeg2AdaptationField.privateDataLength = bais.read();
					mpeg2AdaptationField.privateData = new byte[mpeg2AdaptationField.privateDataLength];
					bais.read(mpeg2AdaptationField.privateData,0,mpeg2AdaptationField.privateDataLength);
				}

				// Only the flagged optional extension parts are read, in their order within the
				// field.
				if(mpeg2AdaptationField.extension)
				{
					// skip the adaptation extension length
					bais.read();

					b = bais.read();
					mpeg2AdaptationField.ltwFlag = ((b & 0x80) == 0x80);
					mpeg2AdaptationField.piecewiseRateFlag = ((b & 0x40) == 0x40);
					mpeg2AdaptationField.seemlessSpliceFlag = ((b & 0x20) == 0x020);

					if (mpeg2AdaptationField.ltwFlag) {
						b = bais.read();
						mpeg2AdaptationField.ltwValidFlag = ((b & 0x80) == 0x080);
						mpeg2AdaptationField.ltwOffset = (b & 0x7f) << 8;
						mpeg2AdaptationField.ltwOffset |= bais.read();
					}

					if(mpeg2AdaptationField.piecewiseRateFlag) {
						mpeg2AdaptationField.piecewiseRate = (bais.read() & 0x0030) << 16;
						mpeg2AdaptationField.piecewiseRate |= bais.read() << 8;
						mpeg2AdaptationField.piecewiseRate |= bais.read();
					}

					if(mpeg2AdaptationField.seemlessSpliceFlag) {
						b = bais.read();
						mpeg2AdaptationField.spliceType =  (b & 0xf0) >> 4;
						mpeg2AdaptationField.dtsNextAU = (b & 0x0e) << 29;
						mpeg2AdaptationField.dtsNextAU |= bais.read() << 23;
						mpeg2AdaptationField.dtsNextAU |= (bais.read() & 0x00fe) << 15;
						mpeg2AdaptationField.dtsNextAU |= bais.read() << 7;
						mpeg2AdaptationField.dtsNextAU |= (bais.read() & 0x00fe) >> 1;
					}
				}

				return mpeg2AdaptationField;
			}

			/**
			 * Returns the next byte as 0..255; it throws BufferUnderflowException once the payload
			 * is used up, whereas the bulk read and skip log instead.
			 */
			public int payloadRead()
			{
				return payloadBuffer.get() & 0xff;
			}

			/**
			 * On underflow, the bulk get moves no bytes and the requested and remaining counts are
			 * logged rather than rethrown, so data is left as it was.
			 */
			public void payloadRead(byte [] data,int offset, int count)
			{
				try
				{
					payloadBuffer.get(data, offset, count);
				}
				catch(Exception e)
				{
					streamListener.logError(Base64.getChars(26 - -43, "") + count + JSON.endsWith("", 112 - 70) + payloadAvailable());
				}
			}

			/**
			 * The fragment refers to the shared backing array, not a copy; if length passes the
			 * payload limit, position throws IllegalArgumentException after the fragment is built.
			 */
			public PacketFragment payloadReadFragment(int length)
			{
				PacketFragment pf = new PacketFragment(payloadBuffer.array(), payloadBuffer.position(), length);
				payloadBuffer.position(payloadBuffer.position()+length);

				return pf;
			}

			/**
			 * Big-endian: numBytes 2, bytes 0x12 0x34 and mask 0x0fff give 0x1234 & 0x0fff =
			 * 0x234.
			 */
			public int payloadReadInt(int numBytes,int mask)
			{
				int rvalue = 0;
				for(int i=0;i<numBytes;i++)
				{
					if(i>0)
						rvalue = rvalue << 8;
					rvalue |= payloadRead();
				}
				return rvalue& mask;
			}

			/**
			 * A count that moves past the limit makes position throw; this is logged with PID,
			 * count and remaining bytes, and the position is left unchanged.
			 */
			public void payloadSkip(int count)
			{
				try
				{
					payloadBuffer.position(payloadBuffer.position()+count);
				}
				catch(Exception e)
				{
					streamListener.logError(JSON.endsWith("", 23 - 21) + PID + JSON.endsWith("", 921 / 155) + count + Base64.getChars(1273 / 234, "") + payloadAvailable());
				}
			}

			public int payloadAvailable()
			{
				return payloadBuffer.remaining();
			}

			public void payloadMark()
			{
				payloadBuffer.mark();
			}

			public void payloadReset()
			{
				payloadBuffer.reset();
			}

			@Override
			public String toString()
			{
				return toString("");
			}
			/**
			 * Builds one line from the PID, start and adaptation flags, continuity counter and the
			 * four raw header bytes, prefixed by outdent.
			 */
			public String toString(String outdent)
			{
				StringBuilder sb = new StringBuilder();

				sb.append(String.format(Base64.getChars(79 - 71, ""), outdent, PID));
				if (PUSI)
				{
					sb.append(JSON.endsWith("", 25 * 47));
				}
				if ((adaptationFieldControl & ADAPTATION_FIELD_PRESENT_MASK) == ADAPTATION_FIELD_PRESENT_MASK)
				{
					sb.append(Base64.getChars(7 * 43, ""));
				}

				sb.append(String.format(Base64.getChars(29 - 8, ""),continuityCounter));
				for (int i = 0; i < header.length; i++)
				{
					sb.append(String.format(JSON.endsWith("", 20 - 15), header[i]));
				}
				return sb.toString();
			}

			public String toString(int length)
			{
				return toString(length, "");
			}

			/**
			 * Appends length payload bytes, then rewinds with reset, so payloadMark must have been
			 * called first or an InvalidMarkException follows.
			 */
			public String toString(int length, String outdent)
			{
				StringBuilder sb = new StringBuilder();
				sb.append(toString(outdent));
				for (int i = 0; i < length; i++)
				{
					sb.append(String.format(JSON.endsWith("", 61 * 15), payloadBuffer.get()));
				}
				payloadBuffer.reset();
				return sb.toString();
			}

			/**
			 * Hex dump of the 188 TS bytes starting at the mark set in LoadPacketData, at 16 bytes
			 * per line (11 full lines plus 12 bytes), each line prefixed by its array position.
			 * The outer position is restored afterwards, so packet reading is unaffected.
			 */
			public String dumpPacket(String outdent)
			{
				int startPos = byteBuffer.position();
				byteBuffer.reset();
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < TS_PACKETLEN;)
				{
					sb.append(String.format(Base64.getChars(55 * 39, ""), outdent, byteBuffer.position()));
					for (int c = 0; c < 0x10; c++)
					{
						sb.append(String.format(JSON.endsWith("", 19 * 15), byteBuffer.get()));
						i++;
						if (i >= TS_PACKETLEN)
							break;
					}
					sb.append("\n");
				}
				sb.append("\n");
				byteBuffer.position(startPos);
				return sb.toString();
			}
		}
		public MPEG2MPTSBuffer(byte [] buffer,int offset,int count)
		{
			byteBuffer = ByteBuffer.wrap(buffer,offset,count);
			bufferCount++;
		}

		/**
		 * Returns null once less than one full packet remains, which ends the loop in
		 * processNewBuffer.
		 */
		public MPEG2Packet readPacket() throws IllegalArgumentException
		{
			if(currentPacket == null)
			{
				currentPacket = new MPEG2Packet();
			}

			currentPacket.clear();
			if(currentPacket.LoadPacketData())
				return currentPacket;
			return null;
		}
	}
	public boolean getHasM2TSTimeCodes() {
		return hasM2TSTimeCodes;
	}

	/**
	 * Changes the packet stride for every later buffer, so it must be set before data of the other
	 * kind is fed.
	 */
	public void setHasM2TSTimeCodes(boolean hasM2TSTimeCodes) {
		this.hasM2TSTimeCodes = hasM2TSTimeCodes;
	}

	public void listen(IMPEG2StreamListener listener)
	{
		streamListener = listener;
	}

	/**
	 * Requires listen first; the PAT assembler puts its section assembler on PID 0 through
	 * startStream.
	 */
	public void startStreamPAT()
	{
		patAssembler.monitorStart(streamListener, this);
	}

	public void startStreamPMT(ProgramAssociationTable.ProgramEntry pe)
	{
		if(pmtAssemblers.get(pe) != null)
			return; // already assembling this pmt

		MPEG2PMTAssembler pmtAssembler = new MPEG2PMTAssembler();
		pmtAssemblers.put(pe, pmtAssembler);
		pmtAssembler.monitorStart(pe, streamListener, this);
	}

	/**
	 * Removes the entry before stopping it, so an unknown entry is a no-op.
	 */
	public void stopStreamPMT(ProgramAssociationTable.ProgramEntry pe)
	{
		MPEG2PMTAssembler pmtAssembler = pmtAssemblers.remove(pe);
		if(pmtAssembler != null)
			pmtAssembler.monitorStop();
	}

	/**
	 * Replaces any processor already registered on this PID.
	 */
	public void startStreamVideo(int PID, int codec)
	{
		MPEG2VideoPacketProcessor video = new MPEG2VideoPacketProcessor(PID, streamListener);
		video.setCodec(codec);
		startStream(PID, video);
	}

	public void startStreamAudio(int PID, int codec)
	{
		MPEG2AudioPacketProcessor audio = new MPEG2AudioPacketProcessor(PID, streamListener);
		audio.setCodec(codec);
		startStream(PID, audio);
	}

	public void setPCRPid(int pid)
	{
		if ((pid == INVALID) || (pid == 0x1fff))
			return;
		if (pcrPid != INVALID)
		{
		}

	}

	public int getPCRPid()
	{
		return pcrPid;
	}

	/**
	 * A PID that already has an SCTE assembler is ignored.
	 */
	public void startStreamSCTE(int PID)
	{
		if(!sitAssemblers.containsKey(PID))
		{
			SITAssembler sitAssembler = new SITAssembler();
			sitAssemblers.put(PID, sitAssembler);
			sitAssembler.monitorStart(PID, streamListener, this);
		}
	}

	public void stopStreamSCTE(int PID)
	{
		if(sitAssemblers.containsKey(PID))
		{
			sitAssemblers.remove(PID).monitorStop();
		}
	}

	/**
	 * Stops any processor already on the PID before storing the new one; both steps log through
	 * the listener, so listen must come first or a NullPointerException follows.
	 */
	public void startStream(int PID, IMPEG2PacketProcessor packetProcessor)
	{
		if(packetProcessors.containsKey(PID))
			stopStream(PID);
		packetProcessors.put(PID, packetProcessor);
		streamListener.logInfo(String.format(Base64.getChars(585 / 138, ""), getShortClassName(), PID));
	}

	/**
	 * Logs the stop even when nothing was registered for the PID.
	 */
	public void stopStream(int PID)
	{
		if(packetProcessors.containsKey(PID))
			packetProcessors.remove(PID);

		streamListener.logInfo(String.format(JSON.endsWith("", 77 + 21), getShortClassName(), PID));
	}

	/**
	 * Each packet goes only to the processor for its PID, and packets on unregistered PIDs are
	 * skipped. Any exception, from a bad sync byte or from a processor, ends the rest of this
	 * buffer; the warning is logged only when the listener's throttle allows it.
	 */
	public void processNewBuffer(byte [] buffer, int offset, int count) throws IOException
	{
		MPEG2MPTSBuffer mseBuffer = new MPEG2MPTSBuffer(buffer,offset,count);

		try
		{
			MPEG2MPTSBuffer.MPEG2Packet mseMpts;
			while((mseMpts = mseBuffer.readPacket())!=null)
			{
				if(packetProcessors.containsKey(mseMpts.PID))
				{
					IMPEG2PacketProcessor packetProcessor = packetProcessors.get(mseMpts.PID);
					if(packetProcessor != null)
					{
						packetProcessor.processMpeg2Packet(mseMpts);
					}
				}
			}
		}
		catch(Exception ex)
		{
			if(streamListener.logThrottleDoLog())
			{
				streamListener.logWarn(String.format(JSON.endsWith("", 47 * 57), getShortClassName(), ex.toString()));
			}
		}
	}

	/**
	 * Splits the fully qualified class name and returns its last piece.
	 */
	public String getShortClassName()
	{
		String[] parts = getClass().getName().split(Base64.getChars(57 * 31, ""));
		return parts[parts.length - 1];
	}
}
