package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The transcoder's output sorter: encoded audio and video of the destinations leave in timecode order once buffered. */
public class TranscoderPacketSorterSessionTest
{
	@BeforeClass
	public static void loadNativeLibrary()
	{
		// as the program's start does before the first native call
		System.load(new File("target/native/libtranscoderstandin.so").getAbsolutePath());
	}

	@Test
	public void packetsLeaveInTimecodeOrderAfterTheBufferTime() throws Exception
	{
		TranscoderPacketSorterSession sorter = new TranscoderPacketSorterSession(new TranscoderSession());
		// Packets are held 500 ms before they may leave.
		sorter.setBufferSize(500);
		final List<String> sent = new ArrayList<String>();
		// The packet type shows in the record: 9 for video, 8 for audio, as the holders below are
		// built.
		ITranscoderWorkerSorterSender sender = holder -> sent.add(holder.packetType+"@"+holder.packetTimecode);

		for (long timecode : new long[] {0, 40, 80})
			sorter.addVideoSubmitTimecode(timecode);
		for (long timecode : new long[] {0, 23, 46, 69})
			sorter.addAudioSubmitTimecode(timecode);
		// each encoder hands on its packets in order, but the encoders run apart
		for (long timecode : new long[] {0, 40, 80})
			sorter.addVideoPacket("cam_360p", new TranscoderPacketSorterHolder(sender, 9, timecode, null));
		for (long timecode : new long[] {0, 23, 46, 69})
			sorter.addAudioPacket("cam_360p", new TranscoderPacketSorterHolder(sender, 8, timecode, null));

		sorter.flush();
		// Every packet is younger than the 500 ms buffer, so the first flush sends nothing.
		assertTrue(sent.isEmpty());
		// 600 ms passes the 500 ms buffer time with room to spare.
		Thread.sleep(600);
		sorter.flush();
		// At equal timecodes audio goes first, so 8@0 comes before 9@0.
		assertEquals("[8@0, 9@0, 8@23, 9@40, 8@46, 8@69, 9@80]", sent.toString());
	}
}
