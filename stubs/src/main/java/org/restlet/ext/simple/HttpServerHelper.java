// Stand-in for the Restlet 2.x REST framework (org.restlet), written for this project from its callers.
package org.restlet.ext.simple;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Server;
import org.restlet.data.ChallengeRequest;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Protocol;
import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.engine.connector.ConnectorHelper;
import org.restlet.engine.header.Header;
import org.restlet.representation.ByteArrayRepresentation;
import org.restlet.representation.Representation;

/**
 * An HTTP server connector on the JDK's com.sun.net.httpserver. Each exchange becomes a Request (the
 * headers also as a Series of Header in the request attributes, an Authorization header as the
 * challenge response, Accept as the client's media types, Date as the request date) handed to the server's next Restlet; the
 * Response goes back with its status, challenges, extra headers and entity.
 */
public class HttpServerHelper extends ConnectorHelper<Server>
{
	private static final Logger logger = Logger.getLogger(HttpServerHelper.class.getName());

	private HttpServer httpServer;
	private ExecutorService executor;

	public HttpServerHelper(Server server)
	{
		super(server);
		getProtocols().add(Protocol.HTTP);
	}

	protected HttpServer createHttpServer(InetSocketAddress address) throws IOException
	{
		return HttpServer.create(address, 0);
	}

	@Override
	public synchronized void start() throws Exception
	{
		Server server = getHelped();
		InetSocketAddress address = server.getAddress() == null ? new InetSocketAddress(server.getPort()) : new InetSocketAddress(server.getAddress(), server.getPort());
		httpServer = createHttpServer(address);
		executor = Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r, "restlet-http-" + server.getPort());
			thread.setDaemon(true);
			return thread;
		});
		httpServer.setExecutor(executor);
		httpServer.createContext("/", this::handle);
		httpServer.start();
	}

	@Override
	public synchronized void stop() throws Exception
	{
		if (httpServer != null)
			httpServer.stop(0);
		if (executor != null)
			executor.shutdownNow();
		httpServer = null;
		executor = null;
	}

	private final void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			Request request = toRequest(exchange);
			Response response = new Response(request);
			getHelped().handle(request, response);
			send(exchange, request, response);
		}
		catch (Throwable t)
		{
			logger.log(Level.WARNING, "HTTP exchange " + exchange.getRequestURI() + " failed", t);
			exchange.sendResponseHeaders(Status.SERVER_ERROR_INTERNAL.getCode(), -1);
		}
		finally
		{
			exchange.close();
		}
	}

	private final Request toRequest(HttpExchange exchange) throws IOException
	{
		Protocol protocol = getProtocols().get(0);
		String host = exchange.getRequestHeaders().getFirst("Host");
		if (host == null)
			host = exchange.getLocalAddress().getHostString() + ":" + exchange.getLocalAddress().getPort();
		String hostIdentifier = protocol.getSchemeName() + "://" + host;
		String uri = exchange.getRequestURI().getRawPath() + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery());
		Request request = new Request(Method.valueOf(exchange.getRequestMethod()), hostIdentifier + uri);
		request.setOriginalRef(new Reference(hostIdentifier + uri));
		request.setHostRef(new Reference(hostIdentifier));
		request.getResourceRef().setBaseRef(new Reference(hostIdentifier));
		request.setProtocol(protocol);
		for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet())
		{
			for (String value : header.getValue())
				request.getHeaders().add(header.getKey(), value);
		}
		request.getClientInfo().setAddress(exchange.getRemoteAddress().getAddress().getHostAddress());
		request.getClientInfo().setAgent(exchange.getRequestHeaders().getFirst("User-Agent"));
		String accept = exchange.getRequestHeaders().getFirst("Accept");
		if (accept != null)
			request.getClientInfo().parseAccept(accept);
		String date = exchange.getRequestHeaders().getFirst("Date");
		if (date != null)
		{
			try
			{
				request.setDate(Date.from(ZonedDateTime.parse(date, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant()));
			}
			catch (DateTimeParseException e)
			{
				// not a date: the request has none
			}
		}
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization != null)
			request.setChallengeResponse(ChallengeResponse.parse(authorization));
		byte[] body;
		try (InputStream in = exchange.getRequestBody())
		{
			// The whole request body is read into memory before the Restlet sees the request.
			// Restlet's own connectors instead give the request an entity that streams from the
			// connection.
			body = in.readAllBytes();
		}
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		if (body.length > 0 || contentType != null)
			request.setEntity(new ByteArrayRepresentation(body, contentType == null ? MediaType.APPLICATION_OCTET_STREAM : MediaType.valueOf(contentType)));
		return request;
	}

	private final void send(HttpExchange exchange, Request request, Response response) throws IOException
	{
		for (Header header : response.getHeaders())
		{
			if (header.getName() != null && !header.getName().isEmpty() && header.getValue() != null)
				exchange.getResponseHeaders().add(header.getName(), header.getValue());
		}
		for (ChallengeRequest challenge : response.getChallengeRequests())
			exchange.getResponseHeaders().add("WWW-Authenticate", challenge.toHeaderValue());
		int code = response.getStatus().getCode();
		Representation entity = code == Status.SUCCESS_NO_CONTENT.getCode() || Method.HEAD.equals(request.getMethod()) ? null : response.getEntity();
		if (entity == null)
		{
			exchange.sendResponseHeaders(code, -1);
			return;
		}
		MediaType type = entity.getMediaType() == null ? MediaType.APPLICATION_OCTET_STREAM : entity.getMediaType();
		// Every text type is labelled charset=UTF-8 whatever the entity holds. Restlet writes the
		// entity's own character set, and adds none when the entity has none.
		exchange.getResponseHeaders().set("Content-Type", type.getMainType().equals("text") ? type.getName() + "; charset=UTF-8" : type.getName());
		if (entity.getDisposition() != null)
			exchange.getResponseHeaders().set("Content-Disposition", entity.getDisposition().toString());
		// A length of 0 makes the JDK server send the body chunked, so no Content-Length is ever
		// sent. Restlet sends Content-Length when the entity's size is known.
		exchange.sendResponseHeaders(code, 0);
		try (OutputStream out = exchange.getResponseBody())
		{
			entity.write(out);
		}
	}
}
