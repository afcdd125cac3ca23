/*
 * Walks a client's read messages, skips those whose body is still incomplete, and dispatches by
 * RTMP type: commands (0x14, 0x11), data (0x12, 0x0F) and shared object messages (0x13, 0x10). An
 * exception from one message is logged with the client id and the rest of the list still runs.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientCallResults;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.sharedobject.SharedObjectActions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Iterator;
import java.util.List;

/**
 * Hands the complete RTMP messages of a client to the code that handles them: commands to the
 * connect module (first command of a connection) or to the application's module functions by name,
 * answers to server calls to the client's call results, data messages to their stream, shared
 * object messages to the shared objects.
 */
public class RequestProcessFunctions
{
	/**
	 * Event type codes read from shared object events; any other code is read past and ignored.
	 */
	public static final int SO_EVENT_USE = 1;
	public static final int SO_EVENT_RELEASE = 2;
	public static final int SO_EVENT_REQUEST_CHANGE = 3;
	public static final int SO_EVENT_SEND_MESSAGE = 6;
	public static final int SO_EVENT_REQUEST_REMOVE = 10;

	public static void processFunctions(IVHost vhost, Client client, List functionList)
	{
		Iterator iterator = functionList.iterator();
		while (iterator.hasNext())
		{
			RequestFunction function = (RequestFunction)iterator.next();
			// A body with fewer bytes than its declared size is still being assembled from chunks
			// and is skipped here.
			if (function.isPartial())
				continue;
			try
			{
				switch (function.getType())
				{
					case 0x14:
					case 0x11:
						processCommand(vhost, client, function);
						break;
					case 0x12:
					case 0x0F:
						processData(client, function);
						break;
					case 0x13:
					case 0x10:
						processSharedObject(client, function);
						break;
					default:
						break;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RequestProcessFunctions.class).error("RequestProcessFunctions.processFunctions[" + client.getClientId() + "]: ", e);
			}
		}
	}

	private static void processCommand(IVHost vhost, Client client, RequestFunction function)
	{
		AMFDataList params = function.getMessage();
		// A command needs at least a name and a transaction id, with the name an AMF string;
		// anything else is dropped without a log.
		if (params == null || params.size() < 2 || params.get(0).getType() != AMFData.DATA_TYPE_STRING)
			return;
		String methodName = params.getString(0);

		IApplicationInstance appInstance = client.getAppInstance();
		// With no application instance the client has not connected yet, so any command, whatever
		// its name, goes to the connect module.
		if (appInstance == null)
		{
			ModuleConnect.connect(vhost, client, function, params);
			return;
		}

		AMFData idData = params.get(1);
		// A non-numeric id counts as 0.
		double transactionId = idData.getType() == AMFData.DATA_TYPE_NUMBER ? ((Double)idData.getValue()).doubleValue() : 0;
		// Ids at or above this threshold are routed to the client's pending call results instead
		// of a module function.
		if (transactionId >= ClientCallResults.RESULTINDEX_SERVER2CLIENT)
		{
			client.getCallResults().handleResult(client, function, params);
			return;
		}

		ModuleFunctions modFunctions = appInstance.getModFunctions();
		if (modFunctions == null)
			return;
		if (!modFunctions.invoke(methodName, client, function, params))
			WMSLoggerFactory.getLogger(RequestProcessFunctions.class).warn("RequestProcessFunctions.processCommand[" + appInstance.getContextStr() + "]: no function: " + methodName);
	}

	private static void processData(Client client, RequestFunction function)
	{
		int streamSrc = function.getSrc();
		IApplicationInstance appInstance = client.getAppInstance();
		// Data messages reach a stream by the message's stream id; id 0 or a client without an
		// application has no stream to receive them.
		if (streamSrc <= 0 || appInstance == null)
			return;
		IMediaStream stream = appInstance.getStreams().getStream(client, streamSrc);
		if (stream != null)
			stream.handleCallback(function);
	}

	/**
	 * Shared object message: name, version, persistence flags, then events (type, length, data).
	 */
	private static void processSharedObject(Client client, RequestFunction function) throws java.io.IOException
	{
		if (client.getAppInstance() == null)
			return;
		byte[] data = function.getData();
		// AMF3 shared object messages (0x10) start with one format byte that is skipped.
		int offset = function.getType() == 0x10 ? 1 : 0;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
		String name = in.readUTF();
		// Of the version and the two flag words, only bit 0x02 of the middle word, read as
		// persistence, is kept.
		in.readInt();
		boolean persistent = (in.readInt() & 0x02) != 0;
		in.readInt();

		// Each event needs a one-byte type and a four-byte length; a shorter trailing fragment is
		// ignored.
		while (in.available() >= 5)
		{
			int eventType = in.readUnsignedByte();
			int len = in.readInt();
			// The length is capped at what remains, so an oversized length reads only the
			// remaining bytes.
			byte[] eventData = new byte[Math.min(len, in.available())];
			in.readFully(eventData);
			DataInputStream ein = new DataInputStream(new ByteArrayInputStream(eventData));

			switch (eventType)
			{
				case SO_EVENT_USE:
					SharedObjectActions.connect(client, name, persistent);
					break;
				case SO_EVENT_RELEASE:
					SharedObjectActions.disconnect(client, name, persistent);
					break;
				case SO_EVENT_REQUEST_CHANGE:
				{
					String slotName = ein.readUTF();
					SharedObjectActions.setValue(client, name, persistent, slotName, rest(ein));
					break;
				}
				case SO_EVENT_SEND_MESSAGE:
				{
					ein.readUnsignedByte();
					String handler = ein.readUTF();
					SharedObjectActions.send(client, name, persistent, handler, rest(ein));
					break;
				}
				case SO_EVENT_REQUEST_REMOVE:
					SharedObjectActions.delete(client, name, persistent, ein.readUTF());
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Returns all bytes left in the event after the fields already read, used as the value or
	 * message arguments.
	 */
	private static byte[] rest(DataInputStream in) throws java.io.IOException
	{
		byte[] bytes = new byte[in.available()];
		in.readFully(bytes);
		return bytes;
	}
}
