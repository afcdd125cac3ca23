/*
 * Round-trips an RTMP connect command through AMF0 and AMF3 serialization, checking key order,
 * typed getters, the leading bytes and the AMF3 object reference. It also checks that a truncated
 * buffer yields no items and that an unknown type marker ends parsing.
 */
package com.lanteza.wms.amf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

public class AMFDataListTest
{
	// an RTMP command as the server builds one: name, transaction id, command object, and the object again
	private static AMFDataList command(AMFDataObj obj)
	{
		AMFDataList list = new AMFDataList();
		list.add("connect");
		list.add(1.0);
		list.add(obj);
		// The same object is added twice so the AMF3 case can check that the second copy becomes a
		// reference.
		list.add(obj);
		return list;
	}

	private static AMFDataObj commandObject()
	{
		AMFDataObj obj = new AMFDataObj();
		obj.put("app", "live");
		obj.put("tcUrl", "rtmp://127.0.0.1/live");
		obj.put("capabilities", 239);
		obj.put("fpad", false);
		// A double wrapped in an AMFDataItem must read back through getDouble like a plain put.
		obj.put("audioCodecs", new AMFDataItem(3575.5));
		AMFDataObj inner = new AMFDataObj();
		inner.put("app", "live");
		obj.put("inner", inner);
		return obj;
	}

	private static void assertCommand(AMFDataList list)
	{
		assertEquals(4, list.size());
		assertEquals("connect", list.getString(0));
		assertEquals(1.0, list.getDouble(1), 0);
		AMFDataObj obj = list.getObject(2);
		// Keys come back in insertion order.
		assertEquals(Arrays.asList("app", "tcUrl", "capabilities", "fpad", "audioCodecs", "inner"), obj.getKeys());
		assertEquals("live", obj.getString("app"));
		assertEquals("rtmp://127.0.0.1/live", obj.getString("tcUrl"));
		assertEquals(239, obj.getInt("capabilities"));
		assertEquals(Boolean.FALSE, obj.get("fpad").getValue());
		assertEquals(3575.5, obj.getDouble("audioCodecs"), 0);
		assertEquals("live", obj.getObject("inner").getString("app"));
	}

	@Test
	public void commandRoundTripAMF0()
	{
		byte[] bytes = command(commandObject()).serialize();

		// string marker, 16 bit length, text; then a number marker
		assertArrayEquals(new byte[] { 2, 0, 7, 'c', 'o', 'n', 'n', 'e', 'c', 't', 0 }, Arrays.copyOf(bytes, 11));
		AMFDataList list = new AMFDataList(bytes);
		assertCommand(list);
		// The AMF0 copies are compared by content only, while the AMF3 test checks identity.
		assertEquals(list.getObject(2).toString(), list.getObject(3).toString());
	}

	@Test
	public void commandRoundTripAMF3()
	{
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		// Target encoding 3 writes the object values in AMF3, each behind a switch marker.
		context.setTargetEncoding(3);
		byte[] bytes = command(commandObject()).serialize(context);

		// the object goes behind the switch to AMF3 marker; the second time as a reference to the first
		assertEquals(17, bytes[19]);
		assertEquals(AMFData.AMF3_TYPE_OBJECT, bytes[20]);
		// The second object is a switch marker, the object marker and 0, a reference (low bit
		// clear) to object index 0.
		assertArrayEquals(new byte[] { 17, AMFData.AMF3_TYPE_OBJECT, 0 }, Arrays.copyOfRange(bytes, bytes.length - 3, bytes.length));
		AMFDataList list = new AMFDataList(bytes);
		assertCommand(list);
		// The reference resolves to the very same instance.
		assertSame(list.get(2), list.get(3));
	}

	@Test
	public void truncatedBufferGivesNoItem()
	{
		byte[] bytes = command(commandObject()).serialize();
		// Six bytes cut the first string after 3 of its 7 characters, so not even the command name
		// is read.
		AMFDataList list = new AMFDataList(Arrays.copyOf(bytes, 6));
		assertEquals(0, list.size());
	}

	@Test
	public void unknownTypeMarkerEndsTheList()
	{
		AMFDataList command = new AMFDataList();
		command.add("onStatus");
		byte[] bytes = command.serialize();
		byte[] withUnknown = Arrays.copyOf(bytes, bytes.length + 10);
		// 0x42 is not an AMF0 type marker, so parsing stops there and the string marker after it
		// is not read.
		withUnknown[bytes.length] = 0x42;
		withUnknown[bytes.length + 1] = 2;
		AMFDataList list = new AMFDataList(withUnknown);
		assertEquals(1, list.size());
		assertEquals("onStatus", list.getString(0));
		// deserializeInnerObject answers null for the same marker rather than throwing.
		assertNull(AMFData.deserializeInnerObject(ByteBuffer.wrap(new byte[] { 0x42 }), AMFData.createContextDeserialize()));
	}
}
