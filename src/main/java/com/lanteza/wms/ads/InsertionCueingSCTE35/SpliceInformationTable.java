/*
 * Parses a splice information section with table ID 0xfc into public fields: the protocol version,
 * the encryption flag and algorithm, a 33-bit PTS adjustment, the control word index, one splice
 * command and a map of splice descriptors keyed by tag. The constructor reads the section strictly
 * in sequence, so each read depends on the position left by the one before it. The command bytes
 * are copied into their own buffer before the command class is chosen, so a command decoder cannot
 * read past the declared command length into the descriptor loop.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.transport.mpeg2.Descriptor;
import com.lanteza.wms.transport.mpeg2.MPEG2Section;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class SpliceInformationTable 
{
    public static final int SIT_TABLE_ID = 0xfc;
    public static final int INVALID = -1;
    
    public int protocolVersion = INVALID;
    public boolean encryptedPacket = false;
    public int encryptionAlgorithm = INVALID;
    public long ptsAdjustment = INVALID;
    public int cwIndex = INVALID;
    public SpliceCommand command = null;
    
    public Map<Integer, Descriptor> spliceDescriptors = new HashMap<Integer, Descriptor>();
    public int encryptedCRC = INVALID;
    
    public SpliceInformationTable(MPEG2Section validatedSection)
	{
    	if (validatedSection.getTableID() != SIT_TABLE_ID)
    		throw new IllegalArgumentException(JSON.endsWith("", -63+119)+validatedSection.getTableID()+JSON.endsWith("", 14+21)+SIT_TABLE_ID);
    		
    	if (validatedSection.getTableID() != SIT_TABLE_ID)
    		throw new IllegalArgumentException(Base64.getChars(55*19, "")+validatedSection.getTableID());
    	
    	validatedSection.skip(3);
    	
    	protocolVersion = validatedSection.read();
    	int row = validatedSection.read();
    	// top bit: encrypted flag, next six bits: algorithm, low bit: high bit of the PTS adjustment
    	encryptedPacket = (row & 0x80) == 128;
    	encryptionAlgorithm = (row & 0x7E) >> 1;
    	// Example: with a low bit of 1 and the next four bytes 0x00000010, ptsAdjustment becomes
    	// (1 << 32) | 16 = 4294967312. The 0xffffffffL mask stops a negative int from
    	// sign-extending into the upper bits.
    	ptsAdjustment = (long)(row & 0x01) << 32;
    	ptsAdjustment |= validatedSection.readInt(4, INVALID) & 0xffffffffL;
    	cwIndex = validatedSection.read();
    	int spliceCommandLength = validatedSection.readInt(3, 0xfff);
    	row = validatedSection.read();
    	
        // The command length is read before the command type byte. A length of zero leaves this
        // buffer empty, which is fine for the null and bandwidth reservation commands because they
        // never read it.
        ByteBuffer bb = ByteBuffer.wrap(new byte[spliceCommandLength]);
        if (spliceCommandLength > 0)
        	validatedSection.readBytes(bb.array(), 0, spliceCommandLength);
        	
        // Any type other than 0, 4, 5, 6 and 7 yields a plain SpliceCommand that only records the
        // type.
        switch(row)
        { 
        	case SpliceCommand.SPLICE_COMMAND_NULL:
        		command = new SpliceNullCommand();
        		break;
        	case SpliceCommand.SPLICE_COMMAND_SCHEDULE:
        		command = new SpliceScheduleCommand(bb);
        		break;
        	case SpliceCommand.SPLICE_COMMAND_INSERT:
        		command = new SpliceInsertCommand(bb);        		
        		break;
        	case SpliceCommand.SPLICE_COMMAND_TIME_SIGNAL:
        		command = new SpliceTimeSignalCommand(bb);
        		break;
        	case SpliceCommand.SPLICE_COMMAND_BANDWIDTH_RES:
        		command = new SpliceBandwidthReservationCommand();
        		break;
        	default:
        		command = new SpliceCommand();
        		command.type = row;
        		break;
        }
        
        // A loop length of zero skips descriptor parsing. Otherwise the bytes are copied out and
        // decoded one descriptor at a time until the copy is used up.
        int descriptorLoopLength = validatedSection.readInt(2, 0xffff);
        if (descriptorLoopLength > 0)
        {
        	byte[] dbin = new byte[descriptorLoopLength];
        	validatedSection.readBytes(dbin, 0, descriptorLoopLength);
        	bb = ByteBuffer.wrap(dbin);
            while (bb.hasRemaining()) {
            	// splice descriptors have their own tags (not those of the PSI descriptors): kept as tag, length and data
            	Descriptor d = new Descriptor(bb);
            	d.decodeDescriptorData(bb);
            	// A later descriptor with the same tag replaces an earlier one, so only the last
            	// descriptor of each tag is kept.
            	spliceDescriptors.put(d.tag, d);
            }
        }
        
        // Example: a 5-byte command, a 10-byte descriptor loop and no encryption give 10 + 5 + 16
        // = 31, and encryption would add 4 to make 35. The skip happens only when the section
        // length exceeds this total.
        int remaining = descriptorLoopLength+(spliceCommandLength+16);
        if (encryptedPacket)
        	remaining += 4;

        if (validatedSection.getSectionLength() > remaining)
        	validatedSection.skip(remaining);

        // encryptedCRC keeps INVALID unless the encrypted flag was set.
        if (encryptedPacket)
        	encryptedCRC = validatedSection.readInt(4, INVALID);
	}

	/**
	 * Builds multi-line text: an encryption line only for encrypted packets, then the PTS
	 * adjustment, the command, and each descriptor on its own line, in HashMap iteration order,
	 * which is not fixed.
	 */
	public String toString()
    {
    	String nl = System.getProperty(Base64.getChars(61*23, ""));
    	StringBuilder s = new StringBuilder();
    	if (encryptedPacket)
    	{
    		s.append(Base64.getChars(23*41, "")+encryptionAlgorithm+JSON.endsWith("", 57*59)+cwIndex+nl);
    	}
    	s.append(String.format(Base64.getChars(52 - -34, ""), ptsAdjustment));
    	if (command != null)
    		s.append(" "+command.toString()+nl);
    	
        for (Descriptor d : spliceDescriptors.values())
        	s.append(" "+d.toString()+nl);
        
    	return s.toString();
    }
}
