package com.lanteza.wms.authentication;

import static org.junit.Assert.*;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.http.HTTPServerVersion;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.ServerTestSupport;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 23: an HTTP provider on a host port that Server.startVHost binds, with an authentication method of
 * the VHost's authentication list, asks that method; basic authentication refuses a wrong password with
 * 401, and the provider writes nothing.
 */
public class AuthenticateBasicTest
{
	private static IVHost vhost = null;
	/**
	 * The listener adds this host port and the test sends its request to it, so both must be the
	 * same object.
	 */
	private static HostPort hostPort = new HostPort();

	// the VHost's settings would name its host ports and providers (their tags are hidden): a listener adds them
	private static IVHostNotify addHostPort = new IVHostNotify()
	{
		public void onVHostCreate(IVHost vhost) {}
		public void onVHostInit(IVHost vhost)
		{
			// The key "basic" here must match the method name the provider is given below.
			vhost.getAuthenticationList().put("basic", new AuthenticationItem("basic", AuthenticateBasic.class.getName()));
			HTTPServerVersion provider = new HTTPServerVersion();
			// The filter "*" sends every path, "/" included, to this provider.
			provider.setRequestFilters("*");
			provider.setAuthenticationMethod("basic");
			provider.init();
			hostPort.setIpAddress("127.0.0.1");
			hostPort.addHttpProvider(provider);
			vhost.getHostPortsList().add(hostPort);
		}
		public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params) {}
		public void onVHostShutdownStart(IVHost vhost) {}
		public void onVHostShutdownComplete(IVHost vhost) {}
	};

	@BeforeClass
	public static void startVHost() throws Exception
	{
		// The listener goes in before startVHost, so it receives onVHostInit for this VHost.
		VHostSingleton.addVHostListener(addHostPort);
		vhost = ServerTestSupport.startVHost("authvhost");
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		VHostSingleton.removeApplicationListener(addHostPort);
		ServerTestSupport.stopServer();
	}

	@Test
	public void wrongPasswordIsRefused()
	{
		// Basic credentials are base64 of user:password; here the password is the wrong one.
		String credentials = Base64.encodeBytes("admin:wrong".getBytes());
		RtmpResponseMessage response = ServerTestSupport.serviceHTTP(vhost, hostPort, "/", "Authorization: Basic " + credentials + "\r\n");
		assertEquals(401, response.getResponseCode());
		// A refused request has an empty body because the provider writes nothing.
		assertEquals(0, response.getBodyLength());
	}
}
