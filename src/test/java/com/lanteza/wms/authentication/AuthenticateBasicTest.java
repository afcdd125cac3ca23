package com.lanteza.wms.authentication;

import static org.junit.Assert.*;

import com.lanteza.util.Base64;
import com.lanteza.wms.http.HTTPServerVersion;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.ServerTestSupport;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 23: an HTTP provider bound with an authentication method of the VHost's authentication list asks
 * that method; basic authentication refuses a wrong password with 401, and the provider
 * writes nothing.
 */
public class AuthenticateBasicTest
{
	private static IVHost vhost = null;

	@BeforeClass
	public static void startVHost() throws Exception
	{
		vhost = ServerTestSupport.startVHost("authvhost");
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		ServerTestSupport.stopServer();
	}

	@Test
	public void wrongPasswordIsRefused()
	{
		vhost.getAuthenticationList().put("basic", new AuthenticationItem("basic", AuthenticateBasic.class.getName()));
		HostPort hostPort = new HostPort();
		HTTPServerVersion provider = new HTTPServerVersion();
		provider.setRequestFilters("*");
		provider.setAuthenticationMethod("basic");
		provider.init();
		provider.onBind(vhost, hostPort);
		hostPort.addHttpProvider(provider);

		String credentials = Base64.encodeBytes("admin:wrong".getBytes());
		RtmpResponseMessage response = ServerTestSupport.serviceHTTP(vhost, hostPort, "/", "Authorization: Basic " + credentials + "\r\n");
		assertEquals(401, response.getResponseCode());
		assertEquals(0, response.getBodyLength());
	}
}
