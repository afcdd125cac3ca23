package com.lanteza.wms.server;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * Starts the server (settings from conf/) and a VHost the way Server.startVHost starts one, for the tests
 * that work behind the licence check.
 */
public class ServerTestSupport
{
	private static List<Path> homes = new ArrayList<Path>();

	public static IVHost startVHost(String name) throws Exception
	{
		Server server = Server.getInstance();
		server.startServer();
		VHostItem item = new VHostItem();
		item.setName(name);
		Path home = Files.createTempDirectory("wmsvhost");
		homes.add(home);
		item.setConfigDir(home.toString());
		server.getVHostList().getVHostMap().put(name, item);
		server.startVHost(name);
		return VHostSingleton.getInstance(name);
	}

	/**
	 * An application instance made as the VHost makes one for a client's connect (its folder exists).
	 */
	public static IApplicationInstance startAppInstance(String vhostName, String appName) throws Exception
	{
		IVHost vhost = startVHost(vhostName);
		Path appDir = Paths.get(Application.getApplicationPath(vhost, appName));
		Files.createDirectories(appDir);
		homes.add(appDir);
		vhost.startApplicationInstance(appName, "_definst_");
		return vhost.getApplication(appName).getAppInstance("_definst_");
	}

	/**
	 * A client's RTMP message in chunks of 128 bytes (chunk stream 3, message stream 0): a full header,
	 * then one byte headers (0xC3) before each further chunk.
	 */
	public static byte[] chunks(int type, byte[] body)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[]{3, 0, 0, 0, (byte)(body.length >> 16), (byte)(body.length >> 8), (byte)body.length, (byte)type, 0, 0, 0, 0}, 0, 12);
		for (int pos = 0; pos < body.length; pos += 128)
		{
			if (pos > 0)
				out.write(0xC3);
			out.write(body, pos, Math.min(128, body.length - pos));
		}
		return out.toByteArray();
	}

	/**
	 * A MINA session that holds the given session info as its attribute and was last read at time 0.
	 */
	public static IoSession session(RtmpSessionInfo sessionInfo)
	{
		return (IoSession)Proxy.newProxyInstance(IoSession.class.getClassLoader(), new Class<?>[]{IoSession.class},
			(p, m, a) -> m.getName().equals("getAttribute") ? sessionInfo : m.getName().equals("getLastReadTime") ? 0L : null);
	}

	/**
	 * Hands a client's bytes on as RTMPRequestAdapter does once the handshake is done.
	 */
	public static void receive(Client client, byte[] bytes)
	{
		List functions = new ArrayList();
		RequestProcessData.processNextRequest(client.getVHost(), client, ByteBuffer.wrap(bytes), 0, bytes.length, functions);
		RequestProcessFunctions.processFunctions(client.getVHost(), client, functions);
	}

	/**
	 * Hands an HTTP request to HTTPRequestAdapter as ServerHandler does for a host port's session.
	 */
	public static RtmpResponseMessage serviceHTTP(IVHost vhost, HostPort hostPort, String path, String headers)
	{
		byte[] head = ("GET " + path + " HTTP/1.1\r\n" + headers + "\r\n").getBytes(StandardCharsets.US_ASCII);
		RtmpRequestMessage request = new RtmpRequestMessage(new RtmpSessionInfo(false, ""), vhost.getName(), 32, false);
		request.setHeaderLength(head.length);
		request.setContentLength(0);
		request.setBody(ByteBuffer.wrap(head));
		request.setMethod("GET");
		request.setPath(path);
		request.setVHost(vhost);
		request.setHostPort(hostPort);
		RtmpResponseMessage response = new RtmpResponseMessage(vhost.getName());
		HTTPRequestAdapter.service(request, response);
		return response;
	}

	// stops the server and forgets the test's VHosts, so the next start does not start them again
	public static void stopServer() throws IOException
	{
		Server.getInstance().stopServer();
		Server.getInstance().getVHostList().getVHostMap().clear();
		for (Path home : homes)
		{
			if (Files.exists(home))
				deleteTree(home);
		}
		homes.clear();
	}

	public static void deleteTree(Path path) throws IOException
	{
		try (Stream<Path> paths = Files.walk(path))
		{
			paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}
}
