package com.lanteza.wms.httpstreamer.dvrrepeater;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.dvr.DvrManifestEntry;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.junit.Test;

/**
 * Job 11, nDVR: the repeater's messages from the origin to an edge, as the DVR repeater player writes them in
 * RTMP chunks and as the repeater holder serializes and reads them back.
 */
public class DvrRepeaterTest
{
	// A first header whose timecode is past the 24 bit field (about 4.7 hours) carries 0xFFFFFF there and
	// the full timecode in the extended field after the header.
	@Test
	public void packetOutputSendsExtendedTimecode()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int written = new DvrLiveRepeaterPlayer().packetOutput(out, new byte[] {7, 8}, 0, 2, null, 0, 0, 0x1000000L, 9, new AMFObj(3), new byte[128], 128);
		byte[] expected = {3, -1, -1, -1, 0, 0, 2, 9, 1, 0, 0, 0, 1, 0, 0, 0, 7, 8};
		assertArrayEquals(expected, out.toByteArray());
		assertEquals(expected.length, written);
	}

	// An add-entries message without an origin context goes out and reads back with none.
	@Test
	public void addEntriesWithoutOriginContextSerializes()
	{
		DvrRepeaterHolder holder = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES, 5, "stream", new ArrayList<DvrManifestEntry>(), null);
		DvrRepeaterHolderSerialized serialized = holder.serialize(null, null, null);
		DvrRepeaterHolder read = DvrRepeaterHolder.deserialize(serialized.getHeader(), serialized.getHoffset(), serialized.getHlen(), null, null);
		assertEquals(DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES, read.getRepeaterType());
		assertEquals(5, read.getSequence());
		assertNull(read.getOriginRepeaterContext());
	}
}
