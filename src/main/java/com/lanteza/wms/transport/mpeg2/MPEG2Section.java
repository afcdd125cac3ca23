/*
 * Accumulates the bytes of one MPEG-2 private section in a 4096-byte buffer and then reads them
 * back in order. write first copies up to 3 bytes so the header's length field is known, then
 * copies only as many bytes as that length says, and returns how many input bytes it used. The
 * writing flag records the buffer's mode: read, readBytes, readInt and skip flip it to reading on
 * first use, and write compacts it back. Header fields start at -1 and are parsed lazily: a getter
 * whose field is still -1 calls parseHeader.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MPEG2Section
{
	private ByteBuffer buffer = null;
	private boolean writing = true;
	
	protected int continuityCounter = -1;

	protected final static int LENGTH_OFFSET = 1;
	protected final static int LENGTH_SIZE = 2;
	protected final static byte LENGHT_HIGH_BYTE_MASK = 0x3;
	protected final static int TABLE_ID_EXT_OFFSET = 3;
	protected final static int TABLE_ID_EXT_LENGHT = 2;
	protected final static int VERSION_OFFSET = 5;
	protected final static byte VERSION_MASK = 0x3E;
	protected final static int CURNEXT_OFFSET = 5;
	protected final static byte CURNEXT_MASK = 0x1;
	protected final static int SECTION_OFFSET = 6;
	protected final static int LAST_SECTION_OFFSET = 7;

	
	private int tableID = -1;
	private int sectionLength = -1;
	private int tableIDExtension = -1;
	private int version = -1;
	private int current = -1;
	private int sectionNo = -1;
	private int lastSectionNo = -1;
	private int crcValid = -1;

	private final void parseHeader()
	{
		// The caller's position is saved so that parsing the header never moves the read or write
		// cursor.
		int mark = buffer.position();
		
		// In write mode flip exposes the bytes written so far from index 0. In read mode the limit
		// already marks the end, so a seek to 0 is enough.
		if (writing)
			buffer.flip();
		else
			buffer.position(0);
		
		// At most 8 header bytes are decoded. A shorter buffer decodes fewer fields, and the rest
		// stay -1.
		byte[] header = new byte[buffer.limit() > 8 ? 8 : buffer.limit()];
		
		buffer.get(header, 0, header.length);
		
	    // The cases fall through on purpose: each length decodes its own field plus every field
	    // held in earlier bytes. For example, 5 bytes set tableIDExtension, sectionLength and
	    // tableID but leave version at -1.
	    switch(header.length)
		{
		case 0:
			break;
		default:
	    	lastSectionNo = (int)header[LAST_SECTION_OFFSET] & 0xFF;
		case 7:
	    	sectionNo = (int)header[SECTION_OFFSET] & 0xFF;
		case 6:
	    	// The version sits in bits 1-5 and current_next in bit 0 of byte 5. For example, 0xC3
	    	// gives (0xC3 & 0x3E) >> 1 = 1 and current = 1.
	    	version    = ((int)header[VERSION_OFFSET] & 0x3E) >> 1;
	    	current    = (int)header[CURNEXT_OFFSET] & 0x1;
		case 5:
	    	tableIDExtension  = (header[TABLE_ID_EXT_OFFSET] & 0xFF) << 8;  
	    	tableIDExtension += (header[TABLE_ID_EXT_OFFSET+1] & 0xFF);
		case 3:
		case 4:
	    	// The length uses 10 bits: the low 2 bits of byte 1 and all of byte 2. For example,
	    	// 0xB1 0x0D gives 256 + 13 = 269.
	    	sectionLength     = ((int)header[LENGTH_OFFSET] & 0x3) << 8;  
	    	sectionLength    += (header[LENGTH_OFFSET+1] & 0xFF);
		case 1:
		case 2:
	    	tableID    = (int)header[0] & 0xFF;  			
		}
	    if (writing)
	    {
	    	// Undoes the earlier flip. rewind keeps position 0, and compact moves the bytes to the
	    	// front, sets position to their count and the limit to capacity, which restores write
	    	// mode.
	    	buffer.rewind();
	    	buffer.compact();
	    }
		buffer.position(mark);

	}
	
	
	
	public int write(byte[] bytes) throws IOException
	{
		int mark = 0; 
		
		// The buffer is allocated lazily. A section is never larger than 1023 + 3 bytes, so 4096
		// bytes always suffice.
		if (buffer == null)
		{
		  buffer= ByteBuffer.allocate(4096);
		  buffer.clear();
		}
		// Going back to writing after reads: compact discards the bytes already read.
		if (!writing)
		{
			buffer.compact();
			writing = true;
		}
		
		// While the length is unknown, up to 3 bytes are taken. The getSectionLength calls below
		// then parse them. With fewer than 3 bytes the length stays -1 and nothing more is copied.
		if (this.getSectionLength() == -1)
		{
			mark = bytes.length >= 3 ? 3 : bytes.length;
			buffer.put(bytes, 0, mark);
		}
		// The length field counts the bytes after the first 3, so a length of 269 means 272 bytes
		// in total.
		int sectionLength = this.getSectionLength() + 3;
		
		if (buffer.position() < sectionLength)
		{
			int remaining = sectionLength - buffer.position();
			if (remaining > bytes.length - mark)
				remaining = bytes.length - mark;
			
		    buffer.put(bytes, mark, remaining);
			mark += remaining;
		}
		
		// Returns how many bytes were used, so the caller can pass the leftover bytes to the next
		// section. Once the section is full this is 0.
		return mark;
	}
	
	public int bytesWritten()
	{
		if (writing)
			return buffer.position();
		else
			return buffer.limit();
	}
	
	public int getTableID()
	{
		if (tableID == -1)
			parseHeader();					
		return tableID;
	}


	public int getSectionLength()
	{
		if (sectionLength == -1)
			parseHeader();					
		return sectionLength;
	}

	public int getTableIDExtension()
	{
		if (tableIDExtension == -1)
			parseHeader();					
		return tableIDExtension;
	}

	
	public int getVersion()
	{
		if (version == -1)
			parseHeader();
		
		return version;
	}


	public boolean isCurrent()
	{
		if (current == -1)
			parseHeader();					
		
		return current == 1;
	}

	public int getSectionNo()
	{
		if (sectionNo == -1)
			parseHeader();					
		
		return sectionNo;
	}


	public int getLastSectionNo()
	{
		if (lastSectionNo == -1)
			parseHeader();					
		
		return lastSectionNo;
	}


	
	/**
	 * Leaves out the last 4 bytes, which hold the CRC_32 at the end of an MPEG-2 section. In write
	 * mode the whole section counts as unread.
	 */
	public int getAvailableData()
	{
		if (writing)
			return buffer.position() - 4;
		else
			return buffer.limit() - buffer.position() - 4;
	}
	
	public boolean CRCIsValid()
	{
		crcValid = 0;
		return true;
	}
	
	public void rewind()
	{
		if (writing)
		{
			
		}
		else
			buffer.rewind();
	}
	
	/**
	 * An underflow or any other exception returns 0, which looks the same as a real 0x00 byte.
	 */
	public int read()
	{
		try
		{
			if (writing)
			{
				buffer.flip();
				writing = false;
			}
			
			return buffer.get() & 0xFF;
		}
		catch(Exception e)
		{}
		return 0;
	}

	public int readBytes(byte[] bytes, int offset, int length)
	{
		try
		{
			if (writing)
			{
				buffer.flip();
				writing = false;
			}
			
			buffer.get(bytes, offset, length);
			return length;
		}
		catch(Exception e)
		{}
		return 0;
	}

	/**
	 * Reads a big-endian value and then masks it. For example, bytes 0xE1 0x00 with mask 0x1FFF
	 * give 0xE100 & 0x1FFF = 0x100.
	 */
	public int readInt(int bytes, int mask)
	{
		try
		{
			if (writing)
			{
				buffer.flip();
				writing = false;
			}
			
			int num = 0;
			
			for(int i = 0; i < bytes; i++)
			{
				if (i > 0)
					num = num << 8;
				
				num |= buffer.get() & 0xff;
			}
			
			return num & mask;
		}
		catch(Exception e)
		{}
		return 0;
	}


	
	/**
	 * Skipping past the limit throws inside position(), the exception is swallowed, and the
	 * position stays unchanged.
	 */
	public void skip(int count)
	{
		try
		{
			if (writing)
			{
				buffer.flip();
				writing = false;
			}
			
			buffer.position(buffer.position()+count);
		}
		catch(Exception e)
		{}
	}

	/**
	 * Prints the fields directly without the lazy getters, so any header field that has not been
	 * parsed yet shows -1.
	 */
	@Override
	public String toString()
	{
		return String.format(JSON.endsWith("", -55 - 61), tableID)+
			   String.format(JSON.endsWith("", 114 - 46), sectionLength)+
			   String.format(Base64.getChars(564 / 162, ""), version)+
			   String.format(Base64.getChars(206 / 36, ""), sectionNo)+
			   String.format(JSON.endsWith("", 15 * 15), lastSectionNo);
			
	}
	
	/**
	 * Builds a hex dump of sectionLength bytes, 16 per row, read through read(), and then restores
	 * the saved position. sectionLength is read from the field, so if it is unparsed (-1) no rows
	 * are printed.
	 */
	public String dumpSection(String prefix)
	{
		int mark = this.buffer.position();
		StringBuilder text = new StringBuilder();
		
		text.append(prefix+Base64.getChars(-50 - 20, ""));
		
		try
		{
			int i = 0;
			
			buffer.position(0);
			
			while(i < this.sectionLength)
			{
				text.append(prefix+JSON.endsWith("", -41 - 57));
				
				for(int j = 0; j < 16; j++)
				{
					text.append(String.format(Base64.getChars(866 / 186, ""), this.read()));
					i++;
					if (i >= this.sectionLength)
						break;
				}
				text.append("\n");
			}
		}
		catch(Exception e)
		{}
		
		text.append("\n");
		
		buffer.position(mark);
		
		return text.toString();
	}
}
