package com.lanteza.wms.sharedobject;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.server.ServerTestSupport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 2, shared objects: two clients of an application instance join a shared object with RTMP shared
 * object messages (0x13); a change one of them requests reaches the other as a change record in a shared
 * object message, and the changing client gets a success record.
 */
public class SharedObjectTest
{
	private static IApplicationInstance appInstance = null;

	@BeforeClass
	public static void startApplication() throws Exception
	{
		appInstance = ServerTestSupport.startAppInstance("sovhost", "chatapp");
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		ServerTestSupport.stopServer();
	}

	// a client's shared object message: name, version, flags, then one event (type, length, data)
	private static byte[] soMessage(int eventType, byte[] eventData) throws Exception
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeUTF("chat");
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(0);
		out.writeByte(eventType);
		out.writeInt(eventData.length);
		out.write(eventData);
		return ServerTestSupport.chunks(0x13, b.toByteArray());
	}

	// a client of the application that has joined the shared object
	private static Client joinedClient() throws Exception
	{
		Client client = (Client)appInstance.getVHost().getClient(-1, true);
		client.init(appInstance);
		ServerTestSupport.receive(client, soMessage(RequestProcessFunctions.SO_EVENT_USE, new byte[0]));
		return client;
	}

	// the client's pending updates as RTMPRequestAdapter sends them: one 0x13 message; returns the first
	// record's type and its slot name in name[0], the value bytes in value[0]
	private static int firstRecord(Client client, String[] name, byte[][] value) throws Exception
	{
		client.getSharedObjectUpdates();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		client.getRespFunctions().output(out, 4096);
		byte[] b = out.toByteArray();
		assertEquals(0x13, b[7]);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(b, 12, b.length - 12));
		assertEquals("chat", in.readUTF());
		in.readInt();
		in.readInt();
		in.readInt();
		int recordType = in.readByte();
		int length = in.readInt();
		if (length > 0)
		{
			name[0] = in.readUTF();
			value[0] = new byte[length - 2 - name[0].length()];
			in.readFully(value[0]);
		}
		return recordType;
	}

	@Test
	public void changeReachesSecondClient() throws Exception
	{
		Client writer = joinedClient();
		Client reader = joinedClient();
		String[] name = new String[1];
		byte[][] value = new byte[1][];
		// joining is answered with a use success record
		assertEquals(11, firstRecord(writer, name, value));
		assertEquals(11, firstRecord(reader, name, value));

		ByteArrayOutputStream change = new ByteArrayOutputStream();
		new DataOutputStream(change).writeUTF("msg");
		change.write(new AMFDataItem("hello").serialize());
		ServerTestSupport.receive(writer, soMessage(RequestProcessFunctions.SO_EVENT_REQUEST_CHANGE, change.toByteArray()));

		assertEquals(4, firstRecord(reader, name, value));
		assertEquals("msg", name[0]);
		assertEquals("hello", new AMFDataList(value[0]).getString(0));
		assertEquals(5, firstRecord(writer, name, value));
		assertFalse(reader.getRespFunctions().isPending());
	}

	/** A shared object made by name, persistence and storage folder holds clients before it has a parent. */
	@Test
	public void sharedObjectWithoutParentTakesClients()
	{
		Client client = (Client)appInstance.getVHost().getClient(-1, true);
		SharedObject so = new SharedObject("alone", false, null);
		so.addClient(client);
		assertTrue(so.isClient(client));
		assertEquals(1, so.getRefCount());
	}

	/** A client that leaves the shared object and joins again gets the value of a slot it set itself. */
	@Test
	public void rejoiningClientGetsItsOwnSlotValue() throws Exception
	{
		Client writer = joinedClient();
		// a second client keeps the shared object in use while the first leaves
		joinedClient();
		ByteArrayOutputStream change = new ByteArrayOutputStream();
		new DataOutputStream(change).writeUTF("mine");
		change.write(new AMFDataItem("kept").serialize());
		ServerTestSupport.receive(writer, soMessage(RequestProcessFunctions.SO_EVENT_REQUEST_CHANGE, change.toByteArray()));
		ServerTestSupport.receive(writer, soMessage(RequestProcessFunctions.SO_EVENT_RELEASE, new byte[0]));
		ServerTestSupport.receive(writer, soMessage(RequestProcessFunctions.SO_EVENT_USE, new byte[0]));

		// after the use success and clear records, the slot comes as a change record with its value
		writer.getSharedObjectUpdates();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writer.getRespFunctions().output(out, 4096);
		byte[] b = out.toByteArray();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(b, 12, b.length - 12));
		in.readUTF();
		in.skipBytes(12);
		while (true)
		{
			int recordType = in.readByte();
			int length = in.readInt();
			String name = length > 0 ? in.readUTF() : "";
			if (name.equals("mine"))
			{
				assertEquals(4, recordType);
				byte[] value = new byte[length - 6];
				in.readFully(value);
				assertEquals("kept", new AMFDataList(value).getString(0));
				break;
			}
			else if (length > 0)
				in.skipBytes(length - 2 - name.length());
		}
	}
}
