/*
 * Decodes a Program Association Table from a map of section number to section, such as an
 * assembler's sections map. The constructor walks sections 0, 1, 2 and onward, skips each 8-byte
 * header and reads 4-byte program entries until only the CRC is left. Entries are keyed by program
 * number in insertion order, so a repeated program number replaces the earlier entry but keeps its
 * slot.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProgramAssociationTable
{
	public static final int INVALID = -1;

	public static final int PAT_TABLE_ID = 0;
	
	public class ProgramEntry
	{
		public int programNo = INVALID;
		public int pmtPID = INVALID;
		
		ProgramEntry(byte[] bytes)
		{
			// The first two bytes are program_number and the next two hold the PID in their low 13
			// bits. For example, 00 01 E1 00 gives program 1 with PID 0x100.
			this.programNo = BufferUtils.byteArrayToInt(bytes, 0, 2);
			this.pmtPID = BufferUtils.byteArrayToInt(bytes, 2, 2) & 0x1FFF;
		}
		
		@Override
		public String toString()
		{
			return String.format(Base64.getChars(-62 + 67, ""), programNo, pmtPID);
		}
		
		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
		
			if (this.programNo != ((ProgramEntry)obj).programNo)
				return false;
			if (this.pmtPID != ((ProgramEntry)obj).pmtPID)
				return false;
			
			return true;
		}

	}
	
	public int version = INVALID;
	public Map<Integer, ProgramEntry> programs = new LinkedHashMap<Integer, ProgramEntry>();
	
	
	public ProgramAssociationTable(Map<Integer, MPEG2Section> sections)
	{
		MPEG2Section section = null;
		
		for(int i = 0; ; i++)
		{
			section = sections.get(i);
			
			// A gap in the section numbers aborts the build with IllegalArgumentException.
			if (section == null)
				throw new IllegalArgumentException(Base64.getChars(168 / 40, "")+i);

			// Only section 0 is checked for the PAT table ID, and only it supplies the version.
			if (i == 0)
			{
				if (section.getTableID() != PAT_TABLE_ID)
					throw new IllegalArgumentException(JSON.endsWith("", -28 - -51)+section.getTableID());
			
				this.version = section.getVersion();
			}

			section.skip(8);
			
			byte[] bytes = new byte[4];
			
			// Stops once fewer than 4 bytes are left before the CRC, so a trailing partial entry
			// is ignored.
			while(section.getAvailableData() >= bytes.length)
			{
				section.readBytes(bytes, 0, bytes.length);
				
				ProgramEntry programEntry = new ProgramEntry(bytes);
				
				programs.put(programEntry.programNo, programEntry);
			}				

			// Each section's own last_section_number ends the loop, so a single-section table
			// stops after i = 0.
			if (i >= section.getLastSectionNo())
				break;

		}
	}
	
	@Override
	public String toString()
	{
		String lineSeparator = System.getProperty(Base64.getChars(-19 - 37, ""));
		
		StringBuilder builder = new StringBuilder();

		// Writes the version line, then one tab-indented line per program in insertion order.
		builder.append(String.format(Base64.getChars(684 / 101, ""), version));
		
		Iterator<Map.Entry<Integer, ProgramEntry>> entries = programs.entrySet().iterator();
		while (entries.hasNext())
		{
			Map.Entry<Integer, ProgramEntry> entry = entries.next();
			builder.append("\t"+entry.getValue().toString()+lineSeparator);
		}
				
		return builder.toString();
	}
	

}
