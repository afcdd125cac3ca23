package com.lanteza.wms.module;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.ServerTestSupport;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.ModuleUtils;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 2, remote calls: an application instance made as the VHost makes it, with a module added as the
 * application's settings add one, takes a client whose RTMP command to the module's function comes back
 * as the function's AMF result. Hidden names stop two steps, asserted as such: the connect command (the
 * application name comes from hidden connect keys, so no application is found and the client stays
 * unconnected) and the module loader's method check.
 */
public class ModuleFunctionCallTest
{
	public static class AdderModule extends ModuleBase
	{
		public void add(IClient client, RequestFunction function, AMFDataList params)
		{
			sendResult(client, params, params.getDouble(3) + params.getDouble(4));
		}
	}

	// a reader whose file lasts one second per letter of its name
	public static class NameLengthReader extends MediaReaderMP3
	{
		private long duration = 0;

		@Override
		public void init(IApplicationInstance appInstance, IMediaStream stream, String uri, String basePath, String mediaName)
		{
			duration = mediaName.length() * 1000L;
		}

		@Override
		public long getDuration()
		{
			return duration;
		}
	}

	private static IApplicationInstance appInstance = null;

	@BeforeClass
	public static void startApplication() throws Exception
	{
		appInstance = ServerTestSupport.startAppInstance("appvhost", "calc");
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		ServerTestSupport.stopServer();
	}

	private static byte[] command(Object... values)
	{
		AMFDataList list = new AMFDataList();
		for (Object v : values)
			list.add(v == null ? new AMFDataItem() : v instanceof String ? new AMFDataItem((String)v) : new AMFDataItem(((Number)v).doubleValue()));
		return ServerTestSupport.chunks(0x14, list.serialize());
	}

	@Test
	public void moduleFunctionAnswersCall() throws Exception
	{
		Client client = (Client)appInstance.getVHost().getClient(-1, true);
		ServerTestSupport.receive(client, command("connect", 1, null));
		assertNull(client.getAppInstance());

		// the settings' module loader checks each method's return type against a hidden type name, so
		// it registers no function; the function is registered as the loader registers a matching one
		Object module = ModuleUtils.addModuleToApp(appInstance, "adder", AdderModule.class.getName());
		assertNull(module);
		assertFalse(appInstance.getModFunctions().exists("add"));
		Method add = AdderModule.class.getMethod("add", IClient.class, RequestFunction.class, AMFDataList.class);
		appInstance.getModFunctions().add("add", new ModuleFunction(AdderModule.class, add, "add", new AdderModule()));
		client.init(appInstance);

		ServerTestSupport.receive(client, command("add", 7, null, 2, 3));
		assertResult(client, 7, 5);

		// a call longer than a chunk, arriving in two reads that split a chunk, is joined into one call
		char[] padding = new char[300];
		Arrays.fill(padding, 'x');
		byte[] call = command("add", 8, null, 4, 5, new String(padding));
		ServerTestSupport.receive(client, Arrays.copyOf(call, 200));
		assertFalse(client.getRespFunctions().isPending());
		ServerTestSupport.receive(client, Arrays.copyOfRange(call, 200, call.length));
		assertResult(client, 8, 9);
	}

	@Test
	public void streamLengthsAnswerEachSource() throws Exception
	{
		Client client = (Client)appInstance.getVHost().getClient(-1, true);
		client.init(appInstance);
		appInstance.getVHost().getMediaReaders().getMediaReaderDefs().put(MediaStream.BASE_STREAM_EXT, new MediaReaderItem(MediaStream.BASE_STREAM_EXT, NameLengthReader.class.getName()));

		AMFDataMixedArray sources = new AMFDataMixedArray();
		sources.put("0", "ab");
		sources.put("1", "abcd");
		AMFDataList params = new AMFDataList();
		params.add(new AMFDataItem("getStreamLength"));
		params.add(new AMFDataItem(9.0));
		params.add(new AMFDataItem());
		params.add(sources);
		ModuleCore.getStreamLength(client, null, params);

		AMFDataArray lengths = (AMFDataArray)result(client, 9).get(3);
		assertEquals(2, lengths.size());
		assertEquals(2.0, ((AMFDataItem)lengths.get(0)).doubleValue(), 0);
		assertEquals(4.0, ((AMFDataItem)lengths.get(1)).doubleValue(), 0);
	}

	@Test
	public void bandwidthCheckFollowsBooleanConnectParameter() throws Exception
	{
		for (boolean check : new boolean[] {false, true})
		{
			Client client = (Client)appInstance.getVHost().getClient(-1, true);
			AMFDataList params = new AMFDataList();
			params.add(new AMFDataItem("connect"));
			params.add(new AMFDataItem(1.0));
			params.add(new AMFDataItem());
			params.add(new AMFDataItem(check));
			ModuleFLVPlayback module = new ModuleFLVPlayback();
			module.onConnect(client, null, params);
			module.onConnectAccept(client);
			assertEquals(check, client.getRespFunctions().isPending());
		}
	}

	private static AMFDataList result(Client client, double transactionId)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		client.getRespFunctions().output(out, 4096);
		byte[] b = out.toByteArray();
		assertEquals(0x14, b[7]);
		AMFDataList result = new AMFDataList(Arrays.copyOfRange(b, 12, b.length));
		assertEquals(transactionId, result.getDouble(1), 0);
		return result;
	}

	private static void assertResult(Client client, double transactionId, double value)
	{
		assertEquals(value, result(client, transactionId).getDouble(3), 0);
	}
}
