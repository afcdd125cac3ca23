package com.lanteza.wms.drm.module;

import static org.junit.Assert.*;

import com.lanteza.wms.drm.module.buydrm.BuyDRMKeyResponse;
import com.lanteza.wms.drm.module.buydrm.BuyDRMUtils;
import com.lanteza.wms.drm.module.ezdrm.EZDRMKeyResponse;
import com.lanteza.wms.drm.module.ezdrm.EZDRMUtils;
import com.lanteza.wms.drm.module.ezdrm.ModuleDRMEZDRM;
import com.lanteza.wms.drm.module.verimatrix.VerimatrixKeyResponse;
import com.lanteza.wms.drm.module.verimatrix.VerimatrixResource;
import com.lanteza.wms.drm.module.verimatrix.VerimatrixUtils;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The DRM modules ask their key servers for keys; here the key server is a local one that answers every request
 * with an error. The modules build their requests from hidden names (HTTP method, URL scheme), so the request is
 * refused before it is sent: the modules take their no-key path and the server sees nothing.
 */
public class DRMModuleKeyServerTest
{
	private HttpServer server;
	private final AtomicInteger requests = new AtomicInteger();
	private String url;

	@Before
	public void startKeyServer() throws Exception
	{
		// The server binds a free loopback port. The counter records every request that actually
		// reaches it.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			byte[] body = "<error>no such asset</error>".getBytes();
			// A request that arrived would get a 500 with an error body.
			exchange.sendResponseHeaders(500, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/keys";
	}

	@After
	public void stopKeyServer()
	{
		// stop(0) closes at once without waiting for open exchanges.
		server.stop(0);
	}

	@Test
	public void ezdrmKeyRequestGetsNoKey()
	{
		EZDRMKeyResponse response = EZDRMUtils.keyRequest(url, "user", "pass", 2000);

		// Code 0 with no key means no answer was read; a request that was sent would have given
		// 500.
		assertEquals(0, response.code);
		assertNull(response.contentKey);
		assertNull(response.keyId);
		assertEquals(0, requests.get());
	}

	@Test
	public void buyDrmKeyRequestGetsNoKey()
	{
		BuyDRMKeyResponse response = BuyDRMUtils.keyRequestFast(url, "merchant", "asset1", null, null, null, 2000);

		assertEquals(0, response.code);
		assertNull(response.contentKey);
		assertEquals(0, requests.get());
	}

	@Test
	public void verimatrixKeyRequestGetsNoKey()
	{
		// This module takes a host and port instead of a URL, but it points at the same local
		// server.
		VerimatrixKeyResponse response = VerimatrixUtils.vermatrixKeyFileRequest("127.0.0.1", server.getAddress().getPort(), 2000, false, "scope", "vxid", 1, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);

		assertFalse(response.isGoodKey());
		assertEquals(0, response.code);
		assertEquals(0, requests.get());
	}

	// with no licence the module is not made: it throws a LicensingException, whose message is looked up from a
	// hidden name table, so the refusal comes out as the NumberFormatException of decoding that empty name
	@Test(expected = NumberFormatException.class)
	public void moduleRefusesToStartWithoutLicence() throws Exception
	{
		new ModuleDRMEZDRM();
	}
}
