/*
 * Binds a MINA SocketAcceptor on a loopback port chosen by the system, with the command-interface
 * request codecs, then sends one HTTP-style GET that carries a Date header. It reads the reply
 * until the blank line that ends its head and expects a 404 status.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.junit.Test;

/**
 * Job 19: the command interface, bound as Server.startCommandInterface binds it, answers a command. The
 * server has no admin GUID (it comes with a licence), so the request's signature can't be checked and
 * the command is refused with 404.
 */
public class CommandInterfaceTest
{
	@Test(timeout = 20000)
	public void unsignedCommandIsRefused() throws Exception
	{
		DemuxingProtocolCodecFactory codecFactory = new DemuxingProtocolCodecFactory();
		codecFactory.register(CommandInterfaceRequestDecoder.class);
		codecFactory.register(CommandInterfaceRequestEncoder.class);
		SocketAcceptorConfig config = new SocketAcceptorConfig();
		config.getFilterChain().addLast("protocolFilter", new ProtocolCodecFilter(codecFactory));
		SocketAcceptor acceptor = new SocketAcceptor(1, null);
		// Port 0 leaves the choice of port to the system, so the test connects to the address the
		// acceptor reports it is bound to.
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", 0);
		acceptor.bind(address, new CommandInterface(Server.getInstance()), config);
		try (Socket socket = new Socket())
		{
			socket.connect(acceptor.getManagedServiceAddresses().iterator().next(), 5000);
			socket.setSoTimeout(5000);
			OutputStream os = socket.getOutputStream();
			// The Date header value comes from CommandInterface.httpDate.
			os.write(("GET /?action=getServerVersion HTTP/1.1\r\nDate: " + CommandInterface.httpDate() + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			os.flush();
			InputStream is = socket.getInputStream();
			StringBuilder answer = new StringBuilder();
			int c;
			// The reply is read byte by byte until "\r\n\r\n" or end of stream; the 5 second
			// socket timeout bounds each read and the test timeout bounds the whole run.
			while (answer.indexOf("\r\n\r\n") < 0 && (c = is.read()) >= 0)
				answer.append((char)c);
			// The full reply head is the assertion message, so a failure shows what came back.
			assertTrue(answer.toString(), answer.toString().startsWith(" 404 "));
		}
		finally
		{
			acceptor.unbind(address);
		}
	}
}
