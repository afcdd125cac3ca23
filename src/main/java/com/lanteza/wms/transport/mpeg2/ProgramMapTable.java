/*
 * Decodes a Program Map Table from section 0 of a section map. It reads the PCR PID, the
 * program-level descriptors, and one StreamInfo per elementary stream, keyed by PID. StreamInfo
 * classifies stream_type as audio or video, looking at its descriptors for private type 0x06, and
 * maps each type to a numeric codec identifier. toBin writes the section header and PCR_PID back
 * into a ByteBuffer.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.MultiMap;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProgramMapTable
{
	public static final int INVALID = -1;

	public static final int PMT_TABLE_ID = 2;

	public static final int NO_PCR_PID = 0x1FFFF;

	
	public class StreamInfo
	{
		public int streamType = INVALID;
		public int PID = INVALID;
		public MultiMap<Integer, Descriptor> descriptors = new MultiMap<Integer, Descriptor>();

		public StreamInfo()
		{}
		
		/**
		 * Reads the 5-byte stream header (a type byte, a 13-bit PID and a 12-bit ES_info_length)
		 * and then decodes that many descriptor bytes.
		 */
		public StreamInfo(MPEG2Section section)
		{
			this.streamType = section.read();
			
			this.PID = section.readInt(2, 0x1FFF);
			int descriptorLength = section.readInt(2, 0xFFF);
			if (descriptorLength > 0)
			{
				byte[] descData = new byte[descriptorLength];
				section.readBytes(descData, 0, descriptorLength);
				ByteBuffer bb = ByteBuffer.wrap(descData);
				while(bb.position() < bb.capacity())
				{
					int start = bb.position();
					Descriptor descriptor = Descriptor.decodeDescriptor(bb);
					if (descriptor != null)
						this.descriptors.put(descriptor.tag, descriptor);
					
					// Stops if a descriptor decode did not advance the buffer, which would
					// otherwise loop forever.
					if (bb.position() <= start)
						break;
				}				
			}
		}
		
		// AC-3 (0x6A) or enhanced AC-3 (0x7A) descriptor present
		private final boolean hasAc3Descriptor()
		{
			if (!descriptors.containsKey(106) && !descriptors.containsKey(122))
				return false;
			
			return true;
		}
		
		/**
		 * 0x06 is a generic private type, so it counts as audio only when an AC-3 or E-AC-3
		 * descriptor is present.
		 */
		public boolean isAudioStreamType()
		{
			switch(this.streamType)
			{
			case 0x03:	// ISO/IEC 11172-3 Audio - MPEG (level 1/2)
			case 0x04:	// ISO/IEC 13818-3 Audio - MPEG (level 1/2)
			case 0x0F:	// ISO/IEC 13818-7 ADTS Audio - AAC
			case 0x11:	// ISO/IEC 14496-3 LATM Audio - AAC
			case 0x81:  // ATSC AC-3
			case 0x87: // E-AC-3
				return true;
			case 0x06:	// ISO/IEC 13818-1 Private Audio (AC3)
				return hasAc3Descriptor();
			}
			return false;
		}

		/**
		 * Returns -1 for unknown types and for 0x06 without an AC-3 descriptor. Every type that
		 * isAudioStreamType accepts gets a non-negative value.
		 */
		public int getAudioCodec()
		{
			switch(this.streamType)
			{
			case 0x03:	// ISO/IEC 11172-3 Audio - MPEG (level 1/2)
				return 2;
			case 0x04:	// ISO/IEC 13818-3 Audio - MPEG (level 1/2)
				return 2;
			case 0x06:	// ISO/IEC 13818-1 Private Audio (AC3)
				if (hasAc3Descriptor())
					return 1;
				break;
			case 0x0F:	// ISO/IEC 13818-7 ADTS Audio - AAC
				return 10;
			case 0x11:	// ISO/IEC 14496-3 LATM Audio - AAC
				return 10;
			case 0x81:  // ATSC AC-3
				return 1;
			case 0x87: // E-AC-3
				return 1;
			}
			return -1;
		}

		/**
		 * Looks through every tag-5 descriptor for the HEVC registration identifier. The cast
		 * requires that descriptors stored under tag 5 are RegistrationDescriptor instances.
		 */
		private final boolean hasHevcRegistration()
		{
			if (descriptors.containsKey(5))
			{
				for(Descriptor entry : descriptors.get(5))
				{
					if (((RegistrationDescriptor)entry).formatIdentifier == RegistrationDescriptor.REG_IDENTIFICATION_HEVC)
						return true;
				}				
			}
			return false;
		}
		
		public boolean isVideoStreamType()
		{
			switch(this.streamType)
			{
			case 0x02:	// ISO/IEC 13818-1 Video - MPEG-2
			case 0x10:	// ISO/IEC 14496-2 Visual - MPEG-4
			case 0x1b:	// ISO/IEC 14496-10 Video - AVC
			case 0x24:	// T-REC-H.265 Video - HEVC
			case 0x80:
				return true;
			case 0x06:	// ISO/IEC 13818-1 Private Video (HEVC)
				return hasHevcRegistration();
			}
			return false;
		}
		
		/**
		 * Mirrors isVideoStreamType: every type it accepts gets a code here, and -1 is returned
		 * otherwise, including 0x06 without an HEVC registration.
		 */
		public int getVideoCodec()
		{
			switch(this.streamType)
			{
			case 0x02:	// ISO/IEC 13818-1 Video - MPEG-2
				return 11;
			case 0x06:	// ISO/IEC 13818-1 Private Video (HEVC)
				if (hasHevcRegistration())
					return 12;
				break;
			case 0x10:	// ISO/IEC 14496-2 Visual - MPEG-4
				return 10;
			case 0x1b:	// ISO/IEC 14496-10 Video - AVC
				return 7;
			case 0x24:	// T-REC-H.265 Video - HEVC
				return 12;
			case 0x80:
				return 11;
			}
			return -1;
		}

		
		@Override
		public String toString()
		{
			StringBuilder builder = new StringBuilder();
			
			Iterator<Integer> it = this.descriptors.keySet().iterator();

			builder.append(String.format(JSON.endsWith("", 13 * 21), 
					this.streamType,
					this.PID,
					(this.isVideoStreamType() ? JSON.endsWith("", -54 - -55) : (this.isAudioStreamType() ? Base64.getChars(57 * 55, "") : "")),
					System.getProperty(Base64.getChars(-23 - -21, ""))
					));

			while (it.hasNext())
			{
				Iterator<Descriptor> vit = this.descriptors.get(it.next()).iterator();
				
				while (vit.hasNext())
					builder.append(Base64.getChars(932 / 246, "\n\r")+vit.next().toString());
			}
			return builder.toString();
		}
		
		/**
		 * 5 header bytes plus each descriptor's encoded size. For example, one registration
		 * descriptor with no extra bytes gives 5 + 6 = 11.
		 */
		public int binarySize()
		{
			int size = 5;
			
			for (Integer key : this.descriptors.keySet())
			{
				for(Descriptor descriptor : this.descriptors.get(key))
					size += descriptor.binarySize();
			}
			
			return size;
		}
		
	}
	
	
	
	public int programNo = INVALID;
	public int version = INVALID;
	public int PCR_PID = INVALID;
	public MultiMap<Integer, Descriptor> programDescriptors = new MultiMap<Integer, Descriptor>();
	public Map<Integer, StreamInfo> streams = new LinkedHashMap<Integer, StreamInfo>();
	
	public ProgramMapTable()
	{
		this.programNo = 0;
		this.version = 0;
	}

	/**
	 * Only section 0 is read, and a missing section 0 or a wrong table ID throws
	 * IllegalArgumentException. The program number is taken from the table ID extension.
	 */
	public ProgramMapTable(Map<Integer, MPEG2Section> sections)
	{
		int offset = 0;

		MPEG2Section section = sections.get(offset);

		if (section == null)
			throw new IllegalArgumentException(JSON.endsWith("", 61 * 31));
		
		if (section.getTableID() != PMT_TABLE_ID)
			throw new IllegalArgumentException(JSON.endsWith("", 39 * 39)+section.getTableID());
		
		
		this.programNo = section.getTableIDExtension();
		this.version = section.getVersion();
				
		// Skips the 8-byte section header, leaving the read position at PCR_PID.
		section.skip(8);
	
		PCR_PID = section.readInt(2, 0x1FFF);

		// program_info_length is 12 bits. Exactly that many bytes are read out and decoded
		// separately as program descriptors.
		int descriptorLength = section.readInt(2, 0xFFF);

		if (descriptorLength > 0)
		{
			byte[] descriptorData = new byte[descriptorLength];
			section.readBytes(descriptorData, 0, descriptorLength);

			ByteBuffer bb = ByteBuffer.wrap(descriptorData);
			while(bb.hasRemaining())
			{
				int start = bb.position();
				Descriptor descriptor = Descriptor.decodeDescriptor(bb);
				if (descriptor != null)
					this.programDescriptors.put(descriptor.tag, descriptor);
				
				if (bb.position() <= start)
					break;
			}
		}
	
		// Each stream entry needs at least 5 bytes before the CRC. A later stream with the same
		// PID replaces the earlier one.
		while(section.getAvailableData() >= 5)
		{
			StreamInfo stream = new StreamInfo(section);
		
			this.streams.put(stream.PID, stream);
		}
		
	}

	public void toBin(ByteBuffer bb)
	{
		bb.put((byte)ProgramMapTable.PMT_TABLE_ID);
		
		//section_syntax_indicator, section_length
		
		int len = this.binarySize() - 2;
		
		// 0x80 sets section_syntax_indicator, and the top 2 bits of the length go into the low
		// bits. With binarySize 5, len is 3, giving 0x80 then 0x03.
		bb.put((byte)(0x80 | ((len & 0x300) >> 8) & 0xFF));
		bb.put((byte)(len & 0xFF));

		bb.put((byte)((this.programNo & 0xFF00) >> 8));
		// The program number is written big-endian into the table ID extension field.
		bb.put((byte)(this.programNo & 0xFF));
		
		//version_number, current_next_indicator
		
		bb.put((byte)(0x01 | ((this.version & 0x1F) << 1)));
		
		// section_number, last_section_number
		bb.put((byte)0x00);
		// Both section_number and last_section_number are written as 0, so the output is a single
		// section.
		bb.put((byte)0x00);
		
		//PCR_PID
		bb.put((byte)((PCR_PID & 0x1F00) >> 8));
		// Only 13 bits of PCR_PID are written, so its high byte is masked with 0x1F.
		bb.put((byte)(PCR_PID & 0xFF));
		
	}

	
	public int binarySize()
	{
		return 5;
	}
	
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		
		builder.append(String.format(Base64.getChars(297 / 99, ""), version, PCR_PID));
		
		Iterator<Map.Entry<Integer, StreamInfo>> entries = streams.entrySet().iterator();
		while (entries.hasNext())
		{
			Map.Entry<Integer, StreamInfo> entry = entries.next();
			builder.append("\t"+entry.getValue().toString());
		}
				
		return builder.toString();
	}

}
