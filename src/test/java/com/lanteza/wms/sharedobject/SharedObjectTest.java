package com.lanteza.wms.sharedobject;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.server.ServerTestSupport;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 2, shared objects: a change one client makes reaches the other client that joined the shared object
 * as a shared object message (0x13) with a change record, and the changing client gets a success record.
 */
public class SharedObjectTest
{
	private static IVHost vhost = null;

	@BeforeClass
	public static void startVHost() throws Exception
	{
		vhost = ServerTestSupport.startVHost("sovhost");
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		ServerTestSupport.stopServer();
	}

	// the client's pending updates as RTMPRequestAdapter sends them: one message, its type and body
	private static byte[] updates(Client client, int[] type) throws Exception
	{
		client.getSharedObjectUpdates();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		client.getRespFunctions().output(out, 4096);
		byte[] b = out.toByteArray();
		assertEquals(3, b[0]);
		type[0] = b[7] & 0xFF;
		int size = ((b[4] & 0xFF) << 16) | ((b[5] & 0xFF) << 8) | (b[6] & 0xFF);
		assertEquals(12 + size, b.length);
		byte[] body = new byte[size];
		System.arraycopy(b, 12, body, 0, size);
		return body;
	}

	// name, version, flags, then the records: returns the first record's type, its slot name in name[0]
	private static int firstRecord(byte[] body, String[] name) throws Exception
	{
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
		assertEquals("chat", in.readUTF());
		in.readInt();
		in.readInt();
		in.readInt();
		int recordType = in.readByte();
		in.readInt();
		name[0] = in.readUTF();
		return recordType;
	}

	@Test
	public void changeReachesSecondClient() throws Exception
	{
		Client writer = (Client)vhost.getClient(-1, true);
		Client reader = (Client)vhost.getClient(-1, true);
		SharedObject so = new SharedObject("chat");
		so.addClient(writer);
		so.addClient(reader);
		int[] type = new int[1];
		updates(writer, type);
		updates(reader, type);

		so.setSlotValue(writer, "msg", new AMFDataItem("hello"));
		String[] name = new String[1];
		byte[] body = updates(reader, type);
		assertEquals(0x13, type[0]);
		assertEquals(4, firstRecord(body, name));
		assertEquals("msg", name[0]);
		// the record ends with the value as AMF0 string
		assertEquals("hello", new String(body, body.length - 5, 5));
		assertEquals(5, firstRecord(updates(writer, type), name));
		assertFalse(reader.getRespFunctions().isPending());
	}
}
