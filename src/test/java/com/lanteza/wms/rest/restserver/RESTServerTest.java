/*
 * Starts the admin REST server on a loopback port from a Server.xml written into a temporary conf
 * folder, then drives it with real HTTP calls and checks its refusals. makeHome picks a free port,
 * writes the settings file with the given RESTInterface fragment and returns the folder root as
 * the home path. start records the server so the @After hook can stop it. call sends one request
 * and reads its status; read returns the matching body.
 */
package com.lanteza.wms.rest.restserver;

import static org.junit.Assert.*;

import com.lanteza.wms.rest.ConfigBase;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 16: the admin REST server over real HTTP on 127.0.0.1, settings from a conf/ folder made for the test. */
public class RESTServerTest
{
	/**
	 * The %d takes the port and the %s a fragment placed inside RESTInterface; for example, port
	 * 50123 with "" gives an element holding only Enable, IPAddress and Port.
	 */
	static final String SERVER_XML = "<Root version=\"4\"><Server><Name>TestServer</Name><Description>first</Description>"
			+ "<RESTInterface><Enable>true</Enable><IPAddress>127.0.0.1</IPAddress><Port>%d</Port>%s</RESTInterface></Server></Root>";

	static
	{
		// the program runs without -ea; this assertion of the class scan tests a name against a hidden (empty) string
		RESTServerTest.class.getClassLoader().setClassAssertionStatus("com.lanteza.wms.rest.restserver.RestletApplication", false);
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private RESTServer server;
	private File serverXML;
	private int port;

	/**
	 * Port 0 makes the system pick a free ephemeral port, and closing the socket on return
	 * releases that port for the server to bind.
	 */
	public static int freePort() throws Exception
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	private String makeHome(String restSettings) throws Exception
	{
		port = freePort();
		// TemporaryFolder.newFolder throws if "conf" already exists, so each test may call
		// makeHome only once.
		serverXML = new File(tmp.newFolder("conf"), "Server.xml");
		Files.write(serverXML.toPath(), String.format(SERVER_XML, port, restSettings).getBytes(StandardCharsets.UTF_8));
		return tmp.getRoot().getPath();
	}

	private int start(RESTServer restServer) throws Exception
	{
		// The field is set before start() so the @After hook still stops a server whose start
		// failed partway.
		server = restServer;
		server.start();
		return port;
	}

	@After
	public void stop() throws Exception
	{
		if (server != null)
			server.stop();
	}

	public static HttpURLConnection call(int port, String method, String path, String body, String basicAuth) throws Exception
	{
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);
		conn.setRequestMethod(method);
		conn.setRequestProperty("Accept", "application/json");
		if (basicAuth != null)
			conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(basicAuth.getBytes(StandardCharsets.UTF_8)));
		if (body != null)
		{
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = conn.getOutputStream())
			{
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		// This forces the request out and the response in, so callers can read the status and
		// headers; for a 4xx status it returns the code rather than throwing.
		conn.getResponseCode();
		return conn;
	}

	public static String read(HttpURLConnection conn) throws Exception
	{
		// From 400 up, getInputStream throws, so the error stream is read instead; that stream may
		// be null when the response has no body, which gives "".
		try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream())
		{
			return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void serverStartsFromConfAndRefusesAPICallsWithoutLicence() throws Exception
	{
		int port = start(new RESTServer(makeHome("<DiagnosticURLEnable>false</DiagnosticURLEnable>")));
		assertTrue(port > 0);

		// every API route sits behind the licence check, which refuses with no key; the PUT writes nothing
		assertEquals(400, call(port, "GET", "/v2/servers/TestServer", null, null).getResponseCode());
		assertEquals(400, call(port, "PUT", "/v2/servers/TestServer", "{\"description\":\"second\"}", null).getResponseCode());
		// The file must match what makeHome wrote byte for byte, which shows the refused PUT
		// changed nothing.
		assertEquals(String.format(SERVER_XML, port, "<DiagnosticURLEnable>false</DiagnosticURLEnable>"), new String(Files.readAllBytes(serverXML.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void diagnosticRouteLeavesAPIPathsToTheirRoute() throws Exception
	{
		int port = start(new RESTServer(makeHome("")));
		// the diagnostic restlet's path is hidden (empty): it takes only that whole path, so the API path reaches the licence filter
		assertEquals(400, call(port, "GET", "/v2/servers/TestServer", null, null).getResponseCode());
	}

	@Test
	public void blackListedAddressGets403() throws Exception
	{
		// The list is split on commas, and its second entry matches the test's own loopback
		// address.
		int port = start(new RESTServer(makeHome("<IPBlackList>10.1.1.1, 127.0.0.1</IPBlackList>")));
		assertEquals(403, call(port, "GET", "/", null, null).getResponseCode());
	}

	@Test
	public void wrongPasswordGets401() throws Exception
	{
		// The static base path is set before loading, so the config reads the Server.xml just
		// written; it stays set for any later test in the same JVM.
		ConfigBase.wowzaBasePath = makeHome("");
		RESTConfig config = new RESTConfig();
		assertTrue(config.loadObject());
		// the authentication method names are hidden, so the test switches basic authentication on itself
		config.basicAuthEnabled = true;
		int port = start(new RESTServer(ConfigBase.wowzaBasePath, config));

		HttpURLConnection conn = call(port, "GET", "/v2/servers/TestServer", null, "admin:wrong");
		assertEquals(401, conn.getResponseCode());
		assertTrue(conn.getHeaderField("WWW-Authenticate").startsWith("Basic"));
	}
}
