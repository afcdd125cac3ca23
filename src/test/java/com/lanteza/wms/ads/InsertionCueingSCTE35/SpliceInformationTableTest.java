/*
 * Feeds hand-built SCTE-35 sections through an MPEG2MPTS demuxer, or straight into
 * SpliceInformationTable, and checks the parsed command, event fields, PTS values and descriptors.
 * receive registers one PID for SCTE-35, wraps a section in a single TS packet on that PID, and
 * collects whatever the listener's sitAvailable callback receives. The splice_schedule case builds
 * a section longer than a packet and parses it from an MPEG2Section directly.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import static org.junit.Assert.*;

import com.lanteza.wms.transport.mpeg2.IMPEG2StreamListener;
import com.lanteza.wms.transport.mpeg2.MPEG2MPTS;
import com.lanteza.wms.transport.mpeg2.MPEG2Section;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import org.junit.Test;

/**
 * SCTE-35 splice information sections (the examples of SCTE 35 section 14) carried in a TS packet of the PID that
 * the MPEG-TS ingest monitors, parsed into cues.
 */
public class SpliceInformationTableTest
{
	/**
	 * 0x1f0 splits into 0x01, ORed into header byte 1, and 0xf0 in header byte 2.
	 */
	private static final int PID = 0x1f0;

	private SpliceInformationTable receive(String sectionHex)
	{
		List<SpliceInformationTable> tables = new ArrayList<SpliceInformationTable>();
		// The dynamic proxy implements every listener method: only sitAvailable records its
		// argument, and the others answer false when they return boolean and null otherwise.
		IMPEG2StreamListener listener = (IMPEG2StreamListener)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IMPEG2StreamListener.class}, (proxy, method, args) -> {
			if (method.getName().equals("sitAvailable"))
				tables.add((SpliceInformationTable)args[0]);
			return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
		});

		MPEG2MPTS ts = new MPEG2MPTS();
		ts.listen(listener);
		ts.startStreamSCTE(PID);

		byte[] section = HexFormat.of().parseHex(sectionHex);
		byte[] packet = new byte[MPEG2MPTS.TS_PACKETLEN];
		// The 0xff fill serves as stuffing after the section's end.
		Arrays.fill(packet, (byte)0xff);
		packet[0] = MPEG2MPTS.TS_SYNCBYTE;
		packet[1] = (byte)(0x40 | (PID >> 8)); // payload unit start
		packet[2] = (byte)PID;
		packet[3] = 0x10; // payload only
		// With pointer field 0 the section starts right after it, at byte 5, so it must fit in the
		// rest of the packet or arraycopy throws.
		packet[4] = 0; // pointer field
		System.arraycopy(section, 0, packet, 5, section.length);
		try
		{
			ts.processNewBuffer(packet, 0, packet.length);
		}
		catch (Exception e)
		{
			// Wrapping the checked exception in an AssertionError fails the test and keeps the
			// cause.
			throw new AssertionError(e);
		}
		// Exactly one table must arrive for the one section fed.
		assertEquals(1, tables.size());
		return tables.get(0);
	}

	@Test
	public void spliceInsertGivesEventIdPtsAndBreakDuration()
	{
		// Section length 0x02f; splice_command_length 0x014 (20) precedes command type 05,
		// splice_insert; after the command, a descriptor loop of 0x000a bytes holds one tag-0
		// descriptor, then comes the CRC.
		SpliceInformationTable sit = receive("fc302f000000000000fffff014054800008f7feffe7369c02efe0052ccf500000000000a0008435545490000013562dba30a");

		assertEquals(0, sit.ptsAdjustment);
		assertFalse(sit.encryptedPacket);
		assertTrue(sit.command instanceof SpliceInsertCommand);
		SpliceEvent event = ((SpliceInsertCommand)sit.command).event;
		assertEquals(0x4800008FL, event.spliceEventId);
		// Flags byte ef: out_of_network 1, program_splice 1, duration_flag 1, splice_immediate 0.
		assertTrue(event.outOfNetwork);
		assertTrue(event.programSplice);
		assertFalse(event.spliceImmediate);
		// The 33-bit PTS takes its top bit from the low bit of the preceding fe, 0 here, followed
		// by 7369c02e.
		assertEquals(0x7369C02EL, event.spliceTime.ptsTime);
		assertTrue(event.autoReturn);
		// break_duration 0x0052ccf5 is 5426421 ticks of 90 kHz, about 60.3 seconds.
		assertEquals(5426421L, event.breakDuration);
		// avail_descriptor: tag 0, identifier "CUEI", provider_avail_id 0x135
		assertArrayEquals(HexFormat.of().parseHex("4355454900000135"), sit.spliceDescriptors.get(0).data);
	}

	@Test
	public void timeSignalGivesPtsAndSegmentationDescriptor()
	{
		SpliceInformationTable sit = receive("fc3034000000000000fffff00506fe72bd0050001e021c435545494800008e7fcf0001a599b00808000000002ca0a18a3402009ac9d17e");

		assertTrue(sit.command instanceof SpliceTimeSignalCommand);
		// time_signal carries only a splice_time: fe then 72bd0050, giving the 33-bit PTS
		// 0x072BD0050.
		assertEquals(0x072BD0050L, ((SpliceTimeSignalCommand)sit.command).time.ptsTime);
		// The descriptor loop of 0x1e bytes holds a single descriptor with tag 0x02 and length
		// 0x1c, and get(2) reaches it by that tag.
		assertEquals(0x1c, sit.spliceDescriptors.get(2).length);
		assertEquals("CUEI", new String(sit.spliceDescriptors.get(2).data, 0, 4));
	}

	@Test
	public void spliceNullOfLengthZeroGivesANullCommand()
	{
		// splice_null: splice_command_length 0, no descriptors
		SpliceInformationTable sit = receive("fc3011000000000000fff000" + "00" + "0000" + "00000000");

		assertTrue(sit.command instanceof SpliceNullCommand);
	}

	@Test
	public void cancelledSpliceInsertCarriesOnlyTheEventId()
	{
		// splice_insert of event 0x4800008F with splice_event_cancel_indicator set; 33 bit PTS adjustment 0x1_00000001
		SpliceInformationTable sit = receive("fc3016000100000001ff00000505" + "4800008fff" + "0000" + "00000000");

		// The byte 01 after protocol_version holds encrypted_packet 0 and the top bit of
		// pts_adjustment, and 00000001 gives the low 32 bits, so the value is 0x100000001.
		assertEquals(0x100000001L, sit.ptsAdjustment);
		SpliceEvent event = ((SpliceInsertCommand)sit.command).event;
		assertEquals(0x4800008FL, event.spliceEventId);
		// With the cancel bit set (ff after the id), command length 5 covers only the id and that
		// byte, so no splice time or duration follows.
		assertTrue(event.spliceEventCancel);
		assertNull(event.spliceTime);
		assertEquals(SpliceEvent.INVALID, event.breakDuration);
		assertTrue(sit.spliceDescriptors.isEmpty());
	}

	@Test
	public void spliceScheduleReadsAllItsEvents() throws Exception
	{
		// splice_schedule of 130 cancelled events (splice_count above 127), too long for one TS packet
		ByteBuffer command = ByteBuffer.allocate(1 + 130 * 5).put((byte)130);
		for (int i = 0; i < 130; i++)
			command.putInt(0x100 + i).put((byte)0xff);
		ByteArrayOutputStream section = new ByteArrayOutputStream();
		// section_length counts the bytes after its own field: 11 from protocol_version through
		// command type, the 651-byte command, 2 for the descriptor loop length and 4 for the CRC,
		// making 668.
		int sectionLength = 11 + command.capacity() + 2 + 4;
		// 668 (0x29c) goes in as 0x32 and 0x9c; tier 0xfff and command length 651 (0x28b) share
		// the bytes ff f2 8b.
		section.writeBytes(new byte[] {(byte)0xfc, (byte)(0x30 | sectionLength >> 8), (byte)sectionLength, 0, 0, 0, 0, 0, 0, (byte)0xff,
			(byte)0xff, (byte)(0xf0 | command.capacity() >> 8), (byte)command.capacity(), SpliceCommand.SPLICE_COMMAND_SCHEDULE});
		section.writeBytes(command.array());
		section.writeBytes(new byte[6]); // no descriptors, CRC
		MPEG2Section mpeg2Section = new MPEG2Section();
		// Writing the bytes into an MPEG2Section bypasses the demuxer and the single-packet limit
		// of receive.
		mpeg2Section.write(section.toByteArray());

		SpliceScheduleCommand schedule = (SpliceScheduleCommand)new SpliceInformationTable(mpeg2Section).command;

		// 130 is negative as a Java byte, so this checks that the count is read unsigned.
		assertEquals(130, schedule.spliceEvents.size());
		assertEquals(0x100 + 129, schedule.spliceEvents.get(129).spliceEventId);
		assertTrue(schedule.spliceEvents.get(129).spliceEventCancel);
	}
}
