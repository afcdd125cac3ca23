package com.lanteza.wms.bootstrap;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTestSupport;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Job 1: the server starts through Bootstrap as the README does, starts a VHost whose host port listens
 * and whose idle workers run, refuses an RTMP client on the host port (no licence), and stops again.
 */
public class BootstrapTest
{
	@Test(timeout = 30000)
	public void startsVHostWithHostPortAndStops() throws Exception
	{
		// The server runs against a temporary home that holds a copy of ./conf, so ./conf must
		// exist when the test runs.
		Path home = Files.createTempDirectory("wmshome");
		Files.createDirectory(home.resolve("conf"));
		for (File f : new File("conf").listFiles())
			Files.copy(f.toPath(), home.resolve("conf").resolve(f.getName()), StandardCopyOption.REPLACE_EXISTING);
		System.setProperty(Bootstrap.PROPERTY_APPHOME, home.toString());

		// The test joins Bootstrap.main's thread after stopServer and expects it to have ended.
		Thread main = new Thread(() -> Bootstrap.main(new String[0]));
		main.start();
		// The server gives no signal when it is ready, so the test polls; the 30 s timeout bounds
		// the wait.
		Server server = Server.getInstance();
		while (!server.isRunning())
			Thread.sleep(20);

		// the VHost's settings would name its host ports (their tags are hidden): a listener adds one
		int port;
		// Port 0 asks for a free port. The socket closes at once so the host port can bind that
		// number.
		try (ServerSocket free = new ServerSocket(0))
		{
			port = free.getLocalPort();
		}
		final int hostPortNumber = port;
		IVHostNotify addHostPort = new IVHostNotify()
		{
			public void onVHostCreate(IVHost vhost) {}
			public void onVHostInit(IVHost vhost)
			{
				HostPort hostPort = new HostPort();
				hostPort.setIpAddress("127.0.0.1");
				hostPort.setPort(hostPortNumber);
				vhost.getHostPortsList().add(hostPort);
			}
			public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params) {}
			public void onVHostShutdownStart(IVHost vhost) {}
			public void onVHostShutdownComplete(IVHost vhost) {}
		};
		VHostSingleton.addVHostListener(addHostPort);
		try
		{
			VHostItem item = new VHostItem();
			item.setName("testvhost");
			item.setConfigDir(home.toString());
			server.getVHostList().getVHostMap().put(item.getName(), item);
			server.startVHost(item.getName());

			assertTrue(server.isVHostRunning("testvhost"));
			IVHost vhost = VHostSingleton.getInstance("testvhost");
			// the VHost's idle workers run: a registered idle client is called
			CountDownLatch idle = new CountDownLatch(2);
			// Two calls are awaited, which shows the idle workers run more than once.
			vhost.getIdleWorkers().registerIdleClient(currentTime -> idle.countDown());
			assertTrue(idle.await(5, TimeUnit.SECONDS));
			// a client's C0/C1 reaches ServerHandler, whose licence check (no licence information) stops the
			// session before the handshake: no answer comes
			try (Socket socket = new Socket())
			{
				socket.connect(new InetSocketAddress("127.0.0.1", port), 5000);
				// C0 is version byte 3 and C1 is 1536 bytes, all zero here.
				byte[] c0c1 = new byte[1537];
				c0c1[0] = 3;
				socket.getOutputStream().write(c0c1);
				socket.setSoTimeout(1000);
				// Either EOF or a read timeout passes, since both mean no S0/S1 arrived. Reading a
				// byte fails the assertion.
				try
				{
					assertEquals(-1, socket.getInputStream().read());
				}
				catch (SocketTimeoutException e)
				{
				}
			}

			// Stopping the server must end main's thread and remove the VHost.
			server.stopServer();
			main.join(10000);
			assertFalse(main.isAlive());
			assertFalse(server.isRunning());
			assertNull(VHostSingleton.getInstance("testvhost"));
			// the acceptor closes its channel on its own thread: wait (bounded) until the port refuses
			boolean refused = false;
			// This tries up to 100 times. A connect that succeeds waits 50 ms before the next try,
			// and only ConnectException counts as refused.
			for (int i = 0; i < 100 && !refused; i++)
			{
				try (Socket socket = new Socket())
				{
					socket.connect(new InetSocketAddress("127.0.0.1", port), 1000);
					Thread.sleep(50);
				}
				catch (ConnectException e)
				{
					refused = true;
				}
			}
			assertTrue("host port still listens after stop", refused);
		}
		finally
		{
			VHostSingleton.removeApplicationListener(addHostPort);
			// stopServer is called here as well, so a failed assertion above does not leave the
			// server running.
			server.stopServer();
			server.getVHostList().getVHostMap().remove("testvhost");
			// The VHost entry and the home property are cleared so later tests in the same JVM do
			// not see this run.
			System.clearProperty(Bootstrap.PROPERTY_APPHOME);
			ServerTestSupport.deleteTree(home);
		}
	}
}
