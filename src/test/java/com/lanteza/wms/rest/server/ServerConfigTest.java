package com.lanteza.wms.rest.server;

import static org.junit.Assert.*;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.restserver.RESTServerTest;
import com.lanteza.wms.rest.server.publishers.PublisherConfig;
import com.lanteza.wms.rest.server.publishers.PublishersConfig;
import com.lanteza.wms.rest.vhosts.streamfiles.StreamFileConfigAdv;
import com.lanteza.wms.rest.vhosts.streamfiles.StreamFilesConfig;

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
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Protocol;
import org.restlet.routing.Router;
import org.restlet.security.ChallengeAuthenticator;
import org.restlet.security.SecretVerifier;
import org.restlet.security.User;

/**
 * REST resources over HTTP, mounted at their plain route on a router of the test: behind the licence check,
 * which refuses them in the REST server. The server config's values come from the XML file of a conf/ folder at
 * the annotations' XPaths, and a PUT writes them back; a stream file list POST writes each file under its name, and
 * a PUT of a stream file's advanced settings keeps the types of its members. A publisher is added and deleted only by
 * an administrator, or by anyone where the API asks for no authentication,
 * and its name and password hold no whitespace.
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

	private int startResource(final Class<? extends ConfigBase> resource) throws Exception
	{
		return startResource(resource, null);
	}

	/** With a user, the router sits behind basic authentication that knows that one user, with the password "secret". */
	private int startResource(final Class<? extends ConfigBase> resource, final String user) throws Exception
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
				router.attach(resource.getAnnotation(com.lanteza.wms.rest.WMSConfig.class).restLocation(), resource);
				if (user == null)
					return router;
				ChallengeAuthenticator authenticator = new ChallengeAuthenticator(getContext(), ChallengeScheme.HTTP_BASIC, "test");
				authenticator.setVerifier(new SecretVerifier()
				{
					@Override
					public int verify(String identifier, char[] secret)
					{
						return user.equals(identifier) && compare(secret, "secret".toCharArray()) ? RESULT_VALID : RESULT_INVALID;
					}
				});
				authenticator.setNext(router);
				return authenticator;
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
		int port = startResource(ServerConfig.class);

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
		int port = startResource(ServerConfig.class);
		assertEquals(404, RESTServerTest.call(port, "GET", "/v2/servers/TestServer", null, null).getResponseCode());
		assertEquals(405, RESTServerTest.call(port, "DELETE", "/v2/servers/TestServer", null, null).getResponseCode());
	}

	// the publisher file's name is hidden (empty): the code reads and writes the base path itself
	private File publishersFile() throws Exception
	{
		File file = tmp.newFile("publishers");
		Files.write(file.toPath(), "pub secret".getBytes(StandardCharsets.UTF_8));
		ConfigBase.wowzaBasePath = file.getPath();
		return file;
	}

	@Test
	public void userInNoGroupNeitherAddsNorDeletesAPublisher() throws Exception
	{
		File file = publishersFile();
		int port = startResource(PublishersConfig.class, "someone");

		assertEquals(400, RESTServerTest.call(port, "POST", "/v2/servers/TestServer/publishers", "{\"name\":\"other\",\"password\":\"word\"}", "someone:secret").getResponseCode());
		// a DELETE answers 404 (the publisher name comes from a hidden key, and the file's lines are skipped at a hidden mark), so the delete is called directly
		PublisherConfig publisher = new PublisherConfig("pub");
		publisher.setUser(new User("someone"));
		assertFalse(publisher.deleteObject().isSuccess());
		assertEquals("pub secret", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void withoutAuthenticationAPublisherIsAddedAndUpdated() throws Exception
	{
		File file = publishersFile();
		int port = startResource(PublisherConfig.class);

		assertEquals(201, RESTServerTest.call(port, "POST", "/v2/servers/TestServer/publishers/other", "{\"name\":\"other\",\"password\":\"word\"}", null).getResponseCode());
		assertEquals("pub secret" + System.lineSeparator() + "other word", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		assertEquals(200, RESTServerTest.call(port, "PUT", "/v2/servers/TestServer/publishers/pub", "{\"name\":\"pub\",\"password\":\"word\"}", null).getResponseCode());
	}

	@Test
	public void publisherPasswordWithASpaceIsRefused() throws Exception
	{
		// a line of the publisher file holds a name and a password parted by a space
		File file = publishersFile();
		int port = startResource(PublisherConfig.class);

		assertEquals(400, RESTServerTest.call(port, "POST", "/v2/servers/TestServer/publishers/other", "{\"name\":\"other\",\"password\":\"open sesame\"}", null).getResponseCode());
		assertEquals(400, RESTServerTest.call(port, "PUT", "/v2/servers/TestServer/publishers/pub", "{\"name\":\"pub\",\"password\":\"open sesame\"}", null).getResponseCode());
		assertEquals("pub secret", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void streamFileListPostWritesEachStreamFileUnderItsName() throws Exception
	{
		ConfigBase.wowzaBasePath = tmp.getRoot().getPath();
		int port = startResource(StreamFilesConfig.class);

		String path = "/v2/servers/TestServer/vhosts/_defaultVHost_/streamfiles";
		assertEquals(201, RESTServerTest.call(port, "POST", path, "{\"name\":\"one\",\"uri\":\"rtsp://127.0.0.1/one\"}", null).getResponseCode());
		assertEquals(201, RESTServerTest.call(port, "POST", path, "{\"name\":\"two\",\"uri\":\"rtsp://127.0.0.1/two\"}", null).getResponseCode());
		assertTrue(new File(tmp.getRoot(), "one.stream").isFile());
		assertTrue(new File(tmp.getRoot(), "two.stream").isFile());
	}

	@Test
	public void streamFileAdvancedPutKeepsNumbersAndBooleans() throws Exception
	{
		ConfigBase.wowzaBasePath = tmp.getRoot().getPath();
		File file = new File(tmp.getRoot(), "cam.stream");
		Files.write(file.toPath(), "{\"uri\":\"rtsp://127.0.0.1/cam\",\"timeout\":30,\"tcp\":true}".getBytes(StandardCharsets.UTF_8));
		int port = startResource(StreamFileConfigAdv.class);

		String path = "/v2/servers/TestServer/vhosts/_defaultVHost_/streamfiles/cam/adv";
		HttpURLConnection get = RESTServerTest.call(port, "GET", path, null, null);
		assertEquals(200, get.getResponseCode());
		HttpURLConnection put = RESTServerTest.call(port, "PUT", path, RESTServerTest.read(get), null);
		assertEquals(RESTServerTest.read(put), 200, put.getResponseCode());
		String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replaceAll("\\s", "");
		assertTrue(json, json.contains("\"timeout\":30") && json.contains("\"tcp\":true"));
	}
}
