package com.lanteza.wms.rest.vhosts.streamfiles;

import static org.junit.Assert.*;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.restserver.RESTServerTest;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.restlet.Application;
import org.restlet.Component;
import org.restlet.Restlet;
import org.restlet.data.Protocol;
import org.restlet.routing.Router;

/** The stream file list over HTTP, mounted at its plain route on a router of the test (the REST server's licence check refuses it). */
public class StreamFilesConfigTest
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

	@Test
	public void listPostWritesEachStreamFileUnderItsName() throws Exception
	{
		ConfigBase.wowzaBasePath = tmp.getRoot().getPath();
		int port = RESTServerTest.freePort();
		component = new Component();
		component.getServers().add(Protocol.HTTP, port).setAddress("127.0.0.1");
		component.getDefaultHost().attach("", new Application()
		{
			@Override
			public Restlet createInboundRoot()
			{
				Router router = new Router(getContext());
				router.attach(StreamFilesConfig.class.getAnnotation(WMSConfig.class).restLocation(), StreamFilesConfig.class);
				return router;
			}
		});
		component.start();

		String path = "/v2/servers/TestServer/vhosts/_defaultVHost_/streamfiles";
		assertEquals(201, RESTServerTest.call(port, "POST", path, "{\"name\":\"one\",\"uri\":\"rtsp://127.0.0.1/one\"}", null).getResponseCode());
		assertEquals(201, RESTServerTest.call(port, "POST", path, "{\"name\":\"two\",\"uri\":\"rtsp://127.0.0.1/two\"}", null).getResponseCode());
		assertTrue(new File(tmp.getRoot(), "one.stream").isFile());
		assertTrue(new File(tmp.getRoot(), "two.stream").isFile());
	}
}
