package com.lanteza.wms.rest.server;

import static org.junit.Assert.*;

import com.lanteza.wms.rest.ConfigBase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The server config resource behind the licence check (its GET and PUT over HTTP answer 400): values read from the
 * XML file of a conf/ folder at the annotations' XPaths, and written back.
 */
public class ServerConfigTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File serverXML(String xml) throws Exception
	{
		File file = new File(tmp.newFolder("conf"), "Server.xml");
		Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		ConfigBase.wowzaBasePath = tmp.getRoot().getPath();
		return file;
	}

	@Test
	public void readsValuesAndWritesChangesBack() throws Exception
	{
		File file = serverXML("<Root version=\"4\"><Server><Name>TestServer</Name><Description>first</Description>"
				+ "<CommandInterface><HostPort><IpAddress>127.0.0.1</IpAddress><Port>8083</Port></HostPort></CommandInterface>"
				+ "<RTP><DatagramPortSharing>true</DatagramPortSharing></RTP><Other>kept</Other></Server></Root>");
		ServerConfig config = new ServerConfig();
		assertTrue(config.loadObject());
		assertEquals("TestServer", config.getName());
		assertEquals("first", config.getDescription());
		assertEquals(8083, config.getPort());
		assertEquals("4", config.getVersion());

		config.setDescription("second");
		config.setPort(9000);
		config.setDefaultStreamPrefix("flv");
		assertTrue(config.saveObject().isSuccess());

		ServerConfig reread = new ServerConfig();
		assertTrue(reread.loadObject());
		assertEquals("second", reread.getDescription());
		assertEquals(9000, reread.getPort());
		// a missing element is created when the field holds a value; a missing one left at its default is not
		assertEquals("flv", reread.getDefaultStreamPrefix());
		String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertTrue(xml.contains("<Other>kept</Other>"));
		assertFalse(xml.contains("DatagramStartingPort"));
	}

	@Test
	public void missingFileLoadsNothing() throws Exception
	{
		ConfigBase.wowzaBasePath = tmp.getRoot().getPath();
		assertFalse(new ServerConfig().loadObject());
	}
}
