package com.lanteza.wms.http;

import static org.junit.Assert.*;

import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.ServerTestSupport;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 3: a request as a host port's session hands it to HTTPRequestAdapter reaches the first HTTP provider
 * of the host port whose request filter takes it (a provider without filters is passed over). The media
 * list provider answers 404: HTTPRequest decodes the header text with a hidden charset name, so the
 * request names no stream.
 */
public class HTTPRequestAdapterTest
{
	private static final String VHOST = "httpvhost";
	private static IVHost vhost = null;

	@BeforeClass
	public static void startVHost() throws Exception
	{
		vhost = ServerTestSupport.startVHost(VHOST);
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		ServerTestSupport.stopServer();
	}

	@Test
	public void mediaListProviderAnswersRequestWithoutStream()
	{
		HostPort hostPort = new HostPort();
		HTTPServerVersion noFilter = new HTTPServerVersion();
		noFilter.init();
		hostPort.addHttpProvider(noFilter);
		// Added after a provider with no request filters, which must be passed over, so this is
		// the first provider whose filter can take the request.
		HTTPProviderMediaList mediaList = new HTTPProviderMediaList();
		mediaList.setRequestFilters("medialist*");
		mediaList.init();
		// Bound to the vhost and host port before it is added, as a provider is when it serves
		// that port.
		mediaList.onBind(vhost, hostPort);
		hostPort.addHttpProvider(mediaList);

		RtmpResponseMessage response = ServerTestSupport.serviceHTTP(vhost, hostPort, "/medialist", "Host: 127.0.0.1\r\n");

		// 404 with an empty body: the decoded request names no stream.
		assertEquals(404, response.getResponseCode());
		assertEquals(0, response.getBodyLength());
	}
}
