package com.lanteza.wms.mediacache.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class MediaCacheHTTPByteReaderTest
{
	private HttpServer server;
	private final AtomicInteger requests = new AtomicInteger();

	@Before
	public void startServer() throws Exception
	{
		// Port 0 lets the system choose a free port, which is then read back with getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The counter shows whether any complete request reached the handler.
			requests.incrementAndGet();
			// A length of -1 sends the 404 with no body.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer()
	{
		server.stop(0);
	}

	// an HTTP reader of a cache source's pool, made by the source's reader factory
	private MediaCacheHTTPByteReader reader()
	{
		MediaCacheItemHTTPReaderFactory factory = new MediaCacheItemHTTPReaderFactory();
		factory.setDestinationAddress("127.0.0.1", server.getAddress().getPort());
		// The proxy also points at the local server, so every connection ends there, whichever
		// address the reader uses.
		factory.setProxyAddress("127.0.0.1", server.getAddress().getPort());
		// 500 ms timeouts keep each failing read well inside the 10 s test timeout.
		factory.setReadTimeout(500);
		factory.setConnectionTimeout(500);
		factory.init();
		return (MediaCacheHTTPByteReader)factory.createObject();
	}

	@Test(timeout = 10000)
	public void rangeRequestIsNotHTTPSoTheReadFails()
	{
		// the method, version, header names and line ends of the range request are hidden (empty) strings:
		// the listener never sees a complete request line and the reader answers its error result (null)
		MediaCacheHTTPByteReader reader = reader();
		assertNull(reader.read("/media.bin", 0, 100));
		// A second offset fails the same way, so the null does not come from the first read's
		// state.
		assertNull(reader.read("/media.bin", 4096, 100));
		assertEquals(0, requests.get());
		reader.close();
	}

	@Test(timeout = 10000)
	public void errorAnswerGivesItsStatusAndNoResult()
	{
		// a well formed request sent through the reader's connection: the source answers 404; the answer's
		// header lines are split on a hidden (empty) line end, so no status is read and the reader keeps its error status
		MediaCacheHTTPByteReader reader = reader();
		reader.connect();
		// The test writes its own request bytes, so only the sending and the answer parsing are
		// tested.
		byte[] request = ("GET /missing.mp4 HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes();
		MediaCacheHTTPByteReader.SendResult answer = reader.sendRequest(request, 100, false);
		assertEquals(1, requests.get());
		assertTrue(answer.gotHeader);
		// No status line is parsed, so this is the reader's error status, not the server's 404.
		assertEquals(500, answer.status);
		assertEquals(0, answer.contentLength);
		reader.close();
	}
}
