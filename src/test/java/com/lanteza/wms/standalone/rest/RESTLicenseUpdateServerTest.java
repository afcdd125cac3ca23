package com.lanteza.wms.standalone.rest;

import static org.junit.Assert.*;

import com.lanteza.wms.rest.restserver.RESTServerTest;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 17: the standalone licence update server over real HTTP on 127.0.0.1; no key is accepted. */
public class RESTLicenseUpdateServerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private RESTLicenseUpdateServer server;

	@After
	public void stop() throws Exception
	{
		// The server is null when the test failed before constructing it.
		if (server != null)
			server.stop();
	}

	/**
	 * Timeouts of five seconds make a stalled server fail the test rather than hang it; the status
	 * code is the result.
	 */
	private int put(int port, String path, String body) throws Exception
	{
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);
		conn.setRequestMethod("PUT");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/json");
		// Closing the stream finishes the body before the response code is read.
		try (OutputStream out = conn.getOutputStream())
		{
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		return conn.getResponseCode();
	}

	@Test
	public void licenceUpdateIsRefused() throws Exception
	{
		// The same port goes into Server.xml and into every request URL.
		int port = RESTServerTest.freePort();
		File conf = tmp.newFolder("conf");
		Files.write(new File(conf, "Server.xml").toPath(), ("<Root version=\"4\"><Server><Name>TestServer</Name><RESTInterface><Enable>true</Enable>"
				+ "<IPAddress>127.0.0.1</IPAddress><Port>" + port + "</Port></RESTInterface></Server></Root>").getBytes(StandardCharsets.UTF_8));
		// Listed before the server starts, so any file it writes later shows up as a difference.
		String[] before = tmp.getRoot().list();
		server = new RESTLicenseUpdateServer(tmp.getRoot().getPath());
		server.start();

		// the licence list and the restart action sit behind the licence check: both refused, nothing written
		assertEquals(400, put(port, "/v2/servers/TestServer/licenses", "{\"licenseList\":[\"ABCDEF-1234-5678\"]}"));
		assertEquals(400, put(port, "/v2/servers/TestServer/actions/restart", "{}"));
		assertArrayEquals(before, tmp.getRoot().list());

		LicenseUpdateRESTInfoConfig info = new LicenseUpdateRESTInfoConfig();
		info.loadObject();
		assertFalse(info.isLicenseValid());
	}
}
