package com.lanteza.wms.rest.server;

import static org.junit.Assert.*;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.restserver.RESTServerTest;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.restlet.Application;
import org.restlet.Component;
import org.restlet.Restlet;
import org.restlet.data.Protocol;
import org.restlet.routing.Router;

/**
 * The server config resource over HTTP, mounted at its plain route on a router of the test: behind the licence
 * check, which refuses it in the REST server. Values come from the XML file of a conf/ folder at the annotations'
 * XPaths, and a PUT writes them back.
 */
public class ServerConfigTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Component component;

	@After
	public void stop() throws Exception
	{
		if (component != null)
			component.stop();
	}

	private int startResource() throws Exception
	{
		int port = RESTServerTest.freePort();
		component = new Component();
		org.restlet.Server server = component.getServers().add(Protocol.HTTP, port);
		server.setAddress("127.0.0.1");
		component.getDefaultHost().attach("", new Application()
		{
			@Override
			public Restlet createInboundRoot()
			{
				Router router = new Router(getContext());
				router.attach(ServerConfig.class.getAnnotation(com.lanteza.wms.rest.WMSConfig.class).restLocation(), ServerConfig.class);
				return router;
			}
		});
		component.start();
		return port;
	}

	@Test
	public void getReadsConfAndPutWritesItBack() throws Exception
	{
		File file = new File(tmp.newFolder("conf"), "Server.xml");
		Files.write(file.toPath(), ("<Root version=\"4\"><Server><Name>TestServer</Name><Description>first</Description>"
				+ "<CommandInterface><HostPort><IpAddress>127.0.0.1</IpAddress><Port>8083</Port></HostPort></CommandInterface>"
				+ "<Other>kept</Other></Server></Root>").getBytes(StandardCharsets.UTF_8));
		ConfigBase.wowzaBasePath = tmp.getRoot().getPath();
		int port = startResource();

		HttpURLConnection get = RESTServerTest.call(port, "GET", "/v2/servers/TestServer", null, null);
		assertEquals(200, get.getResponseCode());
		String json = RESTServerTest.read(get);
		assertTrue(json, json.contains("\"name\":\"TestServer\"") && json.contains("\"description\":\"first\"") && json.contains("\"port\":8083"));

		HttpURLConnection put = RESTServerTest.call(port, "PUT", "/v2/servers/TestServer", json.replace("\"first\"", "\"second\"").replace("8083", "9000"), null);
		assertEquals(RESTServerTest.read(put), 200, put.getResponseCode());
		String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("<Description>second</Description>") && xml.contains("<Port>9000</Port>") && xml.contains("<Name>TestServer</Name>"));
		// an element the resource does not know stays; one missing from the file is not added for a default value
		assertTrue(xml.contains("<Other>kept</Other>"));
		assertFalse(xml.contains("DatagramStartingPort"));
	}

	@Test
	public void missingFileAndVerbOutsideRestVerbs() throws Exception
	{
		ConfigBase.wowzaBasePath = tmp.getRoot().getPath();
		int port = startResource();
		assertEquals(404, RESTServerTest.call(port, "GET", "/v2/servers/TestServer", null, null).getResponseCode());
		assertEquals(405, RESTServerTest.call(port, "DELETE", "/v2/servers/TestServer", null, null).getResponseCode());
	}
}
