// Stand-in for the Restlet 2.x REST framework (org.restlet), written for this project from its callers.
package org.restlet.resource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeRequest;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.engine.Engine;
import org.restlet.engine.header.Header;
import org.restlet.representation.ByteArrayRepresentation;
import org.restlet.representation.Representation;

/**
 * A remote resource called over HTTP(S). getRequest() is the prototype of every call (method, target,
 * credentials, date, attributes with extra headers); each call sends a copy of it (createRequest()) and keeps the
 * answer as getResponse(). An error status throws a ResourceException; a call that could not reach the
 * server gets status 1001.
 */
public class ClientResource extends Resource
{
	private static volatile HttpClient httpClient;

	public ClientResource(String uri)
	{
		setRequest(new Request(Method.GET, uri));
	}

	private static HttpClient httpClient()
	{
		if (httpClient == null)
		{
			synchronized (ClientResource.class)
			{
				if (httpClient == null)
					httpClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).connectTimeout(Duration.ofSeconds(30)).build();
			}
		}
		return httpClient;
	}

	/**
	 * A copy of the prototype request for one call.
	 */
	public Request createRequest()
	{
		Request prototype = getRequest();
		// Only the method, target, credentials, date, entity and attributes are copied. Restlet
		// copies the whole prototype, including its client info, so Accept preferences set on
		// getRequest() are lost here.
		Request request = new Request(prototype.getMethod(), prototype.getResourceRef());
		request.setChallengeResponse(prototype.getChallengeResponse());
		request.setDate(prototype.getDate());
		request.setEntity(prototype.getEntity());
		request.getAttributes().putAll(prototype.getAttributes());
		return request;
	}

	public void setMethod(Method method)
	{
		getRequest().setMethod(method);
	}

	public void setChallengeResponse(ChallengeScheme scheme, String identifier, String secret)
	{
		setChallengeResponse(new ChallengeResponse(scheme, identifier, secret));
	}

	public void setChallengeResponse(ChallengeResponse challengeResponse)
	{
		getRequest().setChallengeResponse(challengeResponse);
	}

	/**
	 * The challenges of the last answer.
	 */
	public List<ChallengeRequest> getChallengeRequests()
	{
		return getResponse() == null ? List.of() : getResponse().getChallengeRequests();
	}

	public Representation get() throws ResourceException
	{
		setMethod(Method.GET);
		return handle(null, null);
	}

	public Representation get(MediaType mediaType) throws ResourceException
	{
		setMethod(Method.GET);
		return handle(null, mediaType);
	}

	public Representation delete() throws ResourceException
	{
		setMethod(Method.DELETE);
		return handle(null, null);
	}

	/**
	 * PUTs the object, converted by the registered converters unless it is a Representation.
	 */
	public Representation put(Object entity) throws ResourceException
	{
		setMethod(Method.PUT);
		return handle(toRepresentation(entity), null);
	}

	public Representation post(Object entity) throws ResourceException
	{
		setMethod(Method.POST);
		return handle(toRepresentation(entity), null);
	}

	private final Representation toRepresentation(Object entity)
	{
		if (entity == null || entity instanceof Representation)
			return (Representation) entity;
		try
		{
			return Engine.getInstance().toRepresentation(entity, null);
		}
		catch (IOException e)
		{
			throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST, e);
		}
	}

	private final Representation handle(Representation entity, MediaType accepted)
	{
		Request request = createRequest();
		request.setEntity(entity);
		if (accepted != null)
			request.getClientInfo().parseAccept(accepted.getName());
		Response response = new Response(request);
		setResponse(response);
		send(request, response);
		if (response.getStatus().isError())
			throw new ResourceException(response.getStatus());
		return response.getEntity();
	}

	private static void send(Request request, Response response)
	{
		Reference ref = request.getResourceRef();
		try
		{
			HttpRequest.BodyPublisher body = HttpRequest.BodyPublishers.noBody();
			HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(ref.toString()));
			Representation entity = request.getEntity();
			if (entity != null)
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				entity.write(bytes);
				body = HttpRequest.BodyPublishers.ofByteArray(bytes.toByteArray());
				if (entity.getMediaType() != null)
					builder.header("Content-Type", entity.getMediaType().getName());
			}
			builder.method(request.getMethod().getName(), body);
			List<MediaType> accepted = request.getClientInfo().getAcceptedMediaTypes();
			if (!accepted.isEmpty())
			{
				StringBuilder accept = new StringBuilder();
				for (MediaType type : accepted)
					accept.append(accept.length() == 0 ? "" : ", ").append(type.getName());
				builder.header("Accept", accept.toString());
			}
			if (request.getDate() != null)
				builder.header("Date", DateTimeFormatter.RFC_1123_DATE_TIME.format(request.getDate().toInstant().atZone(ZoneOffset.UTC)));
			if (request.getChallengeResponse() != null)
				builder.header("Authorization", request.getChallengeResponse().toHeaderValue(request.getMethod(), ChallengeResponse.requestUri(ref)));
			for (Header header : request.getHeaders())
			{
				try
				{
					builder.header(header.getName(), header.getValue());
				}
				catch (IllegalArgumentException e)
				{
					// a name the HTTP client does not let callers set (Host, Content-Length, ...) or no valid name
				}
			}
			HttpResponse<byte[]> answer = httpClient().send(builder.build(), HttpResponse.BodyHandlers.ofByteArray());
			response.setStatus(Status.valueOf(answer.statusCode()));
			for (Map.Entry<String, List<String>> header : answer.headers().map().entrySet())
			{
				for (String value : header.getValue())
				{
					response.getHeaders().add(header.getKey(), value);
					if (header.getKey().equalsIgnoreCase("WWW-Authenticate"))
					{
						ChallengeRequest challenge = ChallengeRequest.parse(value);
						if (challenge != null)
							response.getChallengeRequests().add(challenge);
					}
				}
			}
			byte[] content = answer.body();
			if (content != null && content.length > 0)
				response.setEntity(new ByteArrayRepresentation(content, MediaType.valueOf(answer.headers().firstValue("Content-Type").orElse(MediaType.APPLICATION_OCTET_STREAM.getName()))));
		}
		catch (IOException | IllegalArgumentException e)
		{
			response.setStatus(new Status(Status.CONNECTOR_ERROR_COMMUNICATION, e));
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			response.setStatus(new Status(Status.CONNECTOR_ERROR_COMMUNICATION, e));
		}
	}
}
