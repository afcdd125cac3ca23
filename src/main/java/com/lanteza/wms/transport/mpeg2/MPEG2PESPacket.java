/*
 * Gathers MPEG-2 PES data as fragments on top of RTPPacket and parses PES headers out of it.
 * addFragment appends data and keeps a running byte count. findPESHeaders flattens the fragments
 * with toArray, scans for 00 00 01 start codes and returns one slice per stream id. The PESHeader
 * constructor parses one PES packet from a buffer positioned at a start code and moves that buffer
 * past both the header and the payload. clear resets the shared per-packet state (bufferPos,
 * packetStarted, the continuity fields and the fragment list) so the object can be reused.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

public class MPEG2PESPacket extends RTPPacket
{
	/**
	 * Sentinel for continuityCounter, set by clear before any counter value is known.
	 */
	public static final int INVALID = -1;
	
	public int continuityCounter;
	public boolean continuityCouterError;
	/**
	 * Running total of the lengths of all fragments added since the last clear.
	 */
	public int bufferPos = 0;
	public boolean packetStarted = false;
	
	//inner class to parse PES headers
	public class PESHeader
	{

		private boolean debugEnabled = false;
		
		public final static int	PES_PICTURE_START		= 0x00;
		public final static int	PES_USER_DATA			= 0xB2;
		public final static int	PES_SEQUENCE_HEADER		= 0xB3;
		public final static int	PES_SEQUENCE_ERROR		= 0xB4;
		public final static int	PES_EXTENSION			= 0xB5;
		public final static int	PES_SEQUENCE_END		= 0xB7;
		public final static int	PES_GROUP				= 0xB8;

		public final static int	PES_PROGRAM_MAP			= 0xBC;
		public final static int	PES_PRIVATE_STREAM_1	= 0xBD;
		public final static int	PES_PADDING_STREAM		= 0xBE;
		public final static int	PES_PRIVATE_STREAM_2	= 0xBF;
		public final static int	PES_ECM_STREAM			= 0xF0;
		public final static int	PES_EMM_STREAM			= 0xF1;
		public final static int	PES_DSMCC_STREAM		= 0xF2;
		public final static int	PES_H222_TYPE_A			= 0xF4;
		public final static int	PES_H222_TYPE_B			= 0xF5;
		public final static int	PES_H222_TYPE_C			= 0xF6;
		public final static int	PES_H222_TYPE_D			= 0xF7;
		public final static int	PES_H222_TYPE_E			= 0xF8;
		public final static int	PES_PROGRAM_STREAM_DIRECTORY = 0xFF;
		
		public int startCodePrefix; //3 bytes
		public int streamId; // 8 bits
		public int length = -1; //byte length of packet data
		public int scramblingControl;
		public boolean priority;
		public boolean dataAlignment;
		public boolean copyright;
		public boolean originalOrCopy;
		public int PTSDTSFlags;
		public boolean ESCRFlag;          
		public boolean ESRateFlag;        
		public boolean DSMTrickMode ;     
		public boolean additionalCopyInfoFlag; 
		public boolean CRCFlag;           
		public boolean extFlag;           
		public long PTS = -1;               
		public long DTS = -1;               
		public int ESCRBase = 0;		
		public int ESCRExt = 0;
		public byte[] escrBuf = new byte[6];
		public int ESRate = 0;             
		public int previousPacketCRC = 0;      
		public boolean privateDataFlag = false;
		public boolean packHeaderFieldFlag = false;
		public boolean programPacketSeqCounterFlag = false;
		public int orginalStuffLen = 0; 
		public boolean PSTDBufferFlag = false;
		public boolean PES2ExtFlag = false;

		public byte[] privateData = null;
		public byte[] packetHeaderBytes = null;
		public int programPacketSequenceCounter = 0;
		public int PSTDBufferSize = 0;
		public byte[] PESExt2Data = null;
		
		public byte[] packetDataBytes = null;
		
		public PESHeader()
		{
		}
		
		public PESHeader(ByteBuffer buf)
		{
			// Reads the 24-bit start code prefix as a 16-bit value shifted left 8 plus one byte; a
			// well-formed packet gives 1 (bytes 00 00 01).
			startCodePrefix = buf.getShort()&0xFFFF;
			startCodePrefix <<= 8;
			startCodePrefix += (buf.get()&0xFF);
		
			if (startCodePrefix != 1)
			{
				System.out.println(JSON.endsWith("", 60 - -1) + startCodePrefix);
			}
			
			streamId = (buf.get()&0xFF);
			// Unsigned 16-bit PES_packet_length, counted from the byte after this field.
			length = buf.getShort()&0xFFFF;
			// zero length: unbounded (video) PES, its data runs to the end of the buffer
			if (length == 0)
				length = buf.remaining();
			
			boolean validpacket = true;
			
			// Padding and private stream 2 carry no optional header, so the flag and header-length
			// bytes are not read for them and length stays the full payload size.
			if (streamId == 0xbe) // padding stream
			{
				validpacket = false;
			}
			else if (streamId == 0xbf) // private stream 2
			{
				validpacket = false;
			}
			// these streams have no optional header fields
			else if (streamId == 0xbc // program stream map
				|| streamId == 0xf0   // ECM 
				|| streamId == 0xf1   // EMM
				|| streamId == 0xff   // program stream directory
				|| streamId == 0xf2   // DSMCC 
				|| streamId == 0xf8)  // H.222.1 type E
			{
				validpacket = false;
			}
			
			if (validpacket)
			{
				
				int byte6 = (buf.get()&0xFF);
				scramblingControl = (byte6&0x30)>>4; // bytes 6 bit 4,5
				priority = (byte6&0x08)==0x08; // byte 6 bit 3
				dataAlignment = (byte6&0x04)==0x04; // byte 6 bit 2
				copyright = (byte6&0x02)==0x02; // byte 6 bit 1
				originalOrCopy = (byte6&0x01)==0x01; // byte 6 bit 0
		
				int byte7 = (buf.get()&0xFF);
				PTSDTSFlags = (byte7&0xC0)>>6; // byte 7 bits 6 and 7
				ESCRFlag = (byte7&0x20)==0x20; // byte 7 bit 5
				ESRateFlag = (byte7&0x10)==0x10; // byte 7 bit 4
				DSMTrickMode = (byte7&0x08)==0x08; // byte 7 bit 3
				additionalCopyInfoFlag = (byte7&0x04)==0x04; // byte 7 bit 2
				CRCFlag = (byte7&0x02)==0x02; // byte 7 bit 1
				extFlag = (byte7&0x01)==0x01; // byte 7 bit 0
				
				int pHeaderLen = (buf.get()&0xFF);
				// The 3 bytes are the two flag bytes plus the header-length byte, so length
				// becomes the payload size; for example, a length field of 256 with pHeaderLen 5
				// leaves 248 payload bytes.
				length -= (pHeaderLen+3);
				if (length<0)
					length = 0;
		
				if(debugEnabled)
				{
					System.out.println(JSON.endsWith("", 5+48) + Integer.toHexString(byte7));
					System.out.println(Base64.getChars(69+96, "") + startCodePrefix);
					System.out.println(JSON.endsWith("", 93+43) + Integer.toHexString(streamId));
					System.out.println(JSON.endsWith("", 918/190) + length);
					System.out.println(JSON.endsWith("", 37*7) + scramblingControl);
					System.out.println(JSON.endsWith("", 410/95) + priority);
					System.out.println(Base64.getChars(374/106, "") + dataAlignment);
					System.out.println(JSON.endsWith("", -24-36) + copyright);
					System.out.println(JSON.endsWith("", 38+11) + originalOrCopy);
					System.out.println(JSON.endsWith("", -58+20) + PTSDTSFlags);
					System.out.println(Base64.getChars(49*51, "") + ESCRFlag);
					System.out.println(Base64.getChars(4+81, "") + ESRateFlag);
					System.out.println(JSON.endsWith("", 35*51) + DSMTrickMode);
					System.out.println(Base64.getChars(13*5, "") + additionalCopyInfoFlag);
					System.out.println(Base64.getChars(15+46, "") + CRCFlag);
					System.out.println(Base64.getChars(15*51, "") + extFlag);
					System.out.println(JSON.endsWith("", 47*45) + pHeaderLen);
				}
				
				// Clamps the header length so that a truncated buffer does not move past its
				// limit.
				if (pHeaderLen > buf.remaining())
					pHeaderLen = buf.remaining();
				
				if (pHeaderLen > 0)
				{
					// Views only the optional header bytes; buf is then advanced by the full
					// pHeaderLen, so any stuffing bytes the flags do not account for are skipped.
					ByteBuffer pHeader = ByteBuffer.wrap(buf.array(),buf.position(),pHeaderLen);
					buf.position(buf.position()+pHeaderLen);					
					if ((PTSDTSFlags&0x02) == 0x02)
					{
						// Builds the 33-bit timestamp from 5 bytes: 3 bits, then 15 bits, then 15
						// bits, with each marker bit dropped by the >>1. For example, bytes 21 00
						// 03 00 03 give PTS 32769.
						PTS = 0;
						PTS += (long)((pHeader.get()>>1)&0x07);
						PTS <<= 8;
						PTS += (long)(pHeader.get()&0xFF);
						PTS <<= 7;
						PTS += (long)((pHeader.get()>>1)&0x7F);
						PTS <<= 8;
						PTS += (long)(pHeader.get()&0xFF);
						PTS <<= 7;
						PTS += (long)((pHeader.get()>>1)&0x7F);

						// read DTS if it's there
						if ((PTSDTSFlags & 0x01) == 0x01)
						{
							// DTS is read only when PTS is present as well (flags 11 binary) and
							// uses the same 5-byte layout.
							DTS = 0;
							DTS += (long)((pHeader.get()>>1)&0x07);
							DTS <<= 8;
							DTS += (long)(pHeader.get()&0xFF);
							DTS <<= 7;
							DTS += (long)((pHeader.get()>>1)&0x7F);
							DTS <<= 8;
							DTS += (long)(pHeader.get()&0xFF);
							DTS <<= 7;
							DTS += (long)((pHeader.get()>>1)&0x7F);					
						}							
					}
		
					if(debugEnabled)
						System.out.println(JSON.endsWith("", 57*23) + PTSDTSFlags + Base64.getChars(748/129, "") + PTS + Base64.getChars(91+9, "") + DTS);
					
					if (ESCRFlag)
					{
						// The 6-byte ESCR field is read bit by bit: 2 skipped bits, then 3+15+15
						// base bits separated by marker bits, then a 9-bit extension.
						pHeader.get(escrBuf,0,6);
						BitReader br = new BitReader(escrBuf);
		
						br.skip(2);
						ESCRBase += br.getInt(3);
						ESCRBase <<= 15;
						br.skip(1);
						ESCRBase +=br.getInt(15);
						ESCRBase <<= 15;
						br.skip(1);
						ESCRBase +=br.getInt(15);
						br.skip(1);
						ESCRExt += br.getInt(9);		
					}
		
					if(debugEnabled)
						System.out.println(JSON.endsWith("", 68+111) + ESCRBase);
					
					if (ESRateFlag)
					{
						// Reads 3 bytes as a 24-bit value; >>1 drops the trailing marker bit and
						// the mask keeps 22 bits, so bytes 80 00 03 give a rate of 1.
						ESRate = pHeader.getShort()&0xFFFF;
						ESRate <<= 8;
						ESRate += (pHeader.get()&0xFF);
						ESRate >>= 1;
						ESRate &= 0x3FFFFF;
					}
		
					if(debugEnabled)
						System.out.println(JSON.endsWith("", 613/133) + ESRate);
					
					if (DSMTrickMode)
					{
						// Trick-mode and additional-copy-info bytes are consumed and discarded so
						// that later fields line up.
						pHeader.get();
					}
		
					if (additionalCopyInfoFlag)
					{
						pHeader.get();
					}
		
					if (CRCFlag)
					{
						previousPacketCRC = pHeader.getShort()&0xFFFF;
					}
		
					if(debugEnabled)
						System.out.println(Base64.getChars(33*55, "") + previousPacketCRC);
					
					if (extFlag)
					{
						int val = (pHeader.get()&0xFF);
		
						privateDataFlag = (val&0x80)==0x80;
						packHeaderFieldFlag = (val&0x40)==0x40;
						programPacketSeqCounterFlag = (val&0x20)==0x20;
						PSTDBufferFlag = (val&0x10)==0x10;
						PES2ExtFlag = (val&0x01)==0x01;		
		
						if (privateDataFlag)
						{
							// Private data is a fixed 16 bytes when its flag is set.
							privateData = new byte[16];
							pHeader.get(privateData,0, 16);			
						}
		
						if (packHeaderFieldFlag)
						{
							// A one-byte size prefix, clamped to what is left in the header view,
							// so a bad size yields a shorter array instead of an underflow.
							int packetHeaderSize = (pHeader.get()&0xFF);
							if (packetHeaderSize > pHeader.remaining())
								packetHeaderSize = pHeader.remaining();
							packetHeaderBytes = new byte[packetHeaderSize];
							
							if (packetHeaderSize > 0)
							{
								pHeader.get(packetHeaderBytes,0, packetHeaderSize);			
							}
						}
		
						if (programPacketSeqCounterFlag)
						{
							// 7-bit sequence counter, then 6-bit original stuffing length from the
							// next byte.
							programPacketSequenceCounter = (pHeader.get()&0x7F);
							orginalStuffLen = (pHeader.get()&0x3F);
						}
						
						if (PSTDBufferFlag)
						{
							// Low 5 bits give the size and bit 0x20 picks the unit (1024 or 128);
							// for example, 0x23 gives 3 << 10 = 3072.
							int val2 = (pHeader.get()&0xFF);
							PSTDBufferSize = (val2&0x1F);
							if ((val2&0x20)==0x20)
								PSTDBufferSize <<= 10;
							else
								PSTDBufferSize <<= 7;						
						}
						
						if (PES2ExtFlag)
						{
							// 7-bit length of the second extension data, clamped like the pack
							// header field.
							int extLen = (pHeader.get()&0x7F);
							if (extLen > pHeader.remaining())
								extLen = pHeader.remaining();
							PESExt2Data = new byte[extLen];
							
							if (extLen > 0)
								pHeader.get(PESExt2Data,0,extLen);
						}
					}
					if(debugEnabled)
					{
						System.out.println(Base64.getChars(-61-22, "") +privateDataFlag);
						System.out.println(Base64.getChars(16+75, "") +(privateData == null ? Base64.getChars(11*7, "") : ""+privateData.length+Base64.getChars(36-39, "")+DebugUtils.formatBytesShort(privateData)));
						System.out.println(Base64.getChars(765/170, "") +packHeaderFieldFlag);
						System.out.println(JSON.endsWith("", 87-44) +(packetHeaderBytes == null ? JSON.endsWith("", 5+16) : ""+packetHeaderBytes.length+Base64.getChars(57*57, "")+DebugUtils.formatBytesShort(packetHeaderBytes)));
						System.out.println(Base64.getChars(-13-(-8), "") +programPacketSeqCounterFlag);
						System.out.println(Base64.getChars(-23-14, "") +programPacketSequenceCounter);
						System.out.println(JSON.endsWith("", 4+5) +orginalStuffLen);
						System.out.println(Base64.getChars(-49-33, "") +PSTDBufferFlag);
						System.out.println(Base64.getChars(65+116, "") +PSTDBufferSize);
		
						System.out.println(JSON.endsWith("", 1084/159) +PES2ExtFlag);
						System.out.println(Base64.getChars(645/125, "") +(PESExt2Data == null ? JSON.endsWith("", 3*49) : ""+PESExt2Data.length+Base64.getChars(1090/182, "")+DebugUtils.formatBytesShort(PESExt2Data)));
					}
				}
			}
	
			// A declared length larger than the bytes left is cut to the remainder, so a truncated
			// packet keeps only what is present.
			if (length > buf.remaining())
				length = buf.remaining();
			
			if (length > 0)
			{
				if (streamId == 0xbe) // padding; skip data
				{
					// Padding bytes are read into a scratch array only to advance buf past them;
					// packetDataBytes stays null.
					buf.get(new byte[length],0,length);
				}
				else
				{
					packetDataBytes = new byte[length];
					buf.get(packetDataBytes,0,length);			
				}
			}
		}
	}

	public MPEG2PESPacket()
	{
		clear();
	}
	
	public MPEG2PESPacket(long lastReadTime, long avSync)
	{
		super(lastReadTime, avSync);
		clear();
	}

	public void clear()
	{
		continuityCounter = INVALID;
		continuityCouterError = false;
		bufferPos = 0;
		packetStarted = false;
		clearFragments();
	}
	
	@Override
	public void addFragment(PacketFragment fragment)
	{
		// packetStarted becomes true on the first fragment after clear, and bufferPos is updated
		// before the fragment is passed to RTPPacket.
		packetStarted = true;
		bufferPos += fragment.getLen();
		super.addFragment(fragment);
	}
	
	public Map<Integer, ByteBuffer> findPESHeaders()
	{
		// LinkedHashMap keeps the order of first appearance; a repeated stream id replaces the
		// earlier slice but keeps its original place.
		Map<Integer, ByteBuffer> headers = new LinkedHashMap<>();
		byte[] raw = this.toArray();
		ByteBuffer bb = ByteBuffer.wrap(raw);
		
		System.out.println(JSON.endsWith("", 999/197) + bb.limit() + Base64.getChars(-37, ""));
		
		try
		{
			int streamId, endPos;
			// If the data has no start code, findStartCode underflows and the outer catch returns
			// an empty map.
			int startPos = findStartCode(bb);
			do
			{
				// findStartCode leaves bb just past 00 00 01, so this reads the stream id byte.
				streamId = bb.get() & 0xFF;
				try
				{
					// For stream id 0 the search goes on over later start codes until the byte
					// after one of them is zero; endPos is set one byte before that start code.
					if (streamId == 0)
					{
						// stream id 0: search on until a start code is followed by a zero byte
						do
						{
							endPos = findStartCode(bb) - 1;
						} while ((bb.get() & 0xFF) != 0);
					}
					else
					{
						endPos = findStartCode(bb);
					}
				}
				catch(Exception e)
				{
					// Running off the end closes the last slice at the buffer limit, and the loop
					// then stops because nothing remains.
					endPos = bb.limit();
				}
				// Each slice starts at its start code and runs up to the next start code.
				headers.put(streamId, ByteBuffer.wrap(raw, startPos, endPos-startPos));
				System.out.println(String.format(JSON.endsWith("", 11+53), streamId, startPos, endPos-startPos));
				startPos = endPos;
			} while (bb.hasRemaining());
		}
		catch(Exception e)
		{
			System.out.println(JSON.endsWith("", 1310/188) + e.toString());
		}
		
		return headers;
	} 
	
	// returns the position of the next 00 00 01 start code
	private final int findStartCode(ByteBuffer bb)
	{
		int zeros = 0;
		while(true)
		{
			// ByteBuffer.get returns a signed byte, so only the exact values 0 and 1 match the
			// tests below.
			int b = bb.get();
			if (b == 0)
			{
				zeros++;
			}
			else if (b == 1)
			{
				if (zeros == 2)
				{
					// Returns the index of the first of the two zero bytes. There is no end check:
					// the search ends by BufferUnderflowException, which the callers catch.
					return bb.position() - 3;
				}
				zeros = 0;
			}
			else
			{
				zeros = 0;
			}
		}
	}
	
}
