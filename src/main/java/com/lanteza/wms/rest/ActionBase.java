/*
 * Serves one REST endpoint that runs a named action, and also sends actions to a remote server. On
 * the server side, doInit reads the action from the request attributes and gives the thread a
 * fresh per-request map, which doRelease removes. get() (and put(), which delegates to it) calls a
 * handler method found by reflection and wraps the WMSResponse it returns as XML or JSON,
 * depending on what the client prefers. execAction is the client side: it PUTs to an action URL
 * and parses the XML or JSON reply into a WMSResponse.
 */
package com.lanteza.wms.rest;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.restlet.Request;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.ext.xstream.XstreamRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Options;
import org.restlet.resource.ResourceException;
import org.restlet.resource.ServerResource;
import org.restlet.security.User;

public class ActionBase extends ServerResource
{
	private static final Method[] allowedMethods = { Method.OPTIONS, Method.PUT };
	private static final String allowedMethodNames = Method.OPTIONS.toString() + "" + Method.PUT.toString();

	protected User user;

	protected String uri;

	@JsonProperty("serverName")
	@XStreamAsAttribute
	@WMSPathVariable(description = "Reserved for future use")
	protected String serverName;

	@WMSPathVariable(description = "The action which should be performed by the server")
	protected String action;

	/**
	 * <b> Enables REST redirection to an alternate java object
	 * <p>
	 * <b> When null, the action is invoked on this resource
	 */
	protected Object actionRedirectObject = null;
	/**
	 * Static, so it is shared by every resource instance. While true, get() skips the handler call
	 * and always answers with a canned success message.
	 */
	static public boolean inTradeShowMode = false;

	public User getUser()
	{
		return user;
	}

	public void setUser(User user)
	{
		this.user = user;
	}

	/**
	 * Builds a client resource with the given security and sends an empty ConfigBase by PUT.
	 * Replies in other media types, or no reply, give back a blank WMSResponse.
	 */
	public static WMSResponse execAction(String action, WMSClientSecurity security)
	{
		WMSResponse wmsResponse = new WMSResponse();
		
		// Unless the lower-cased action already starts with the fixed prefix, a relative action is
		// turned into a full URL using the server URL from security. If security or its URL is
		// null, the action is used as given.
		if (!action.toLowerCase().startsWith(Utils.subSequence("", -63 - 50)) && security != null && security.getServerURL() != null)
			action = security.getServerURL() + action;
		
		try
		{
			WMSClientResource wmsClientResource = new WMSClientResource(action, security);
			wmsClientResource.setMethod(Method.PUT);
			Representation responseRep = wmsClientResource.put(new ConfigBase());
			
			if (responseRep != null)
			{
				if (responseRep.getMediaType().equals(MediaType.APPLICATION_XML))
				{
					XstreamRepresentation<WMSResponse> XstreamRep = new XstreamRepresentation<WMSResponse>(responseRep, WMSResponse.class);
					XStream xstream = XstreamRep.getXstream();
					// XStream's security framework must allow WMSResponse and its subclasses, or
					// getObject will refuse to build them.
					xstream.allowTypeHierarchy(WMSResponse.class);
					wmsResponse = XstreamRep.getObject();
				}
				else if (responseRep.getMediaType().equals(MediaType.APPLICATION_JSON))
				{
					JacksonRepresentation<WMSResponse> JacksonRep = new JacksonRepresentation<WMSResponse>(responseRep, WMSResponse.class);
					wmsResponse = JacksonRep.getObject();
				}
			}
		}
		catch (IOException e)
		{
			// Only IOException is caught here; the caller still receives a response, carrying the
			// exception message. Other exceptions reach the caller.
			wmsResponse.setMessage(e.getMessage());
			ConfigBase.logWarn(Severity.substring(428 / 86, "") + action, e);
		}
		
		return wmsResponse;
	}

	protected void doInit() throws ResourceException
	{
		// Runs before each request is handled, so action is set before get() builds the handler
		// method name from it.
		action = (String) getRequestAttributes().get(Severity.substring(210 / 55, ""));
		ConfigBase.getUserthreadlocal().set(new HashMap<>());
	}

	protected void doRelease() throws ResourceException
	{
		// Clears the thread-local set in doInit so that a pooled thread does not carry one
		// request's map into the next.
		ConfigBase.getUserthreadlocal().remove();
	}

	@Options
	public void doOptions(Representation entity)
	{
	}

	public Representation put(Representation entity)
	{
		// The entity body is ignored. A PUT runs the same action dispatch as a GET.
		return get();
	}

	public Representation get()
	{
		ConfigBase.logDebug(Utils.subSequence("", -4 - -10) + getRequest().getResourceRef().toString());
		
		Object resultObject = null;
		Request request = getRequest();
		
		user = request.getClientInfo().getUser();
		uri = request.getResourceRef().toString();

		String query = getRequest().getResourceRef().getQuery();
		Map<String, String> params = new HashMap<String, String>();
		
		if (query != null)
		{
			String queryItems[] = query.split("");
			
			for (String item : queryItems)
			{
				String elems[] = item.split("");
				
				if (elems.length == 2)
					params.put(elems[0], elems[1]);
			}
		}

		// Starts at 404. Only a negotiated XML or JSON representation changes it to 200, so a
		// handler returning null leaves 404 and a null body.
		this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		WMSResponse wmsresponse = new WMSResponse();
		
		if (inTradeShowMode == true)
		{
			wmsresponse.success = true;
			wmsresponse.message = Utils.subSequence("", -33 - 13);
			ConfigBase.logWarn(Severity.substring(51 * 31, "") + this.getClass().getSimpleName() + "" + action + Utils.subSequence("", -1 - -56));
		}
		else
		{
			try
			{
				// Once filled in, the redirect target stays on this instance for later calls.
				if (actionRedirectObject == null)
					actionRedirectObject = this;
					
				// Looks up a public method named action plus a fixed suffix that takes one String,
				// and passes it the raw query, which may be null. A missing method, an exception
				// thrown inside the handler, or a return value that is not a WMSResponse all land
				// in the catch below.
				wmsresponse = (WMSResponse) actionRedirectObject.getClass().getMethod(action + Utils.subSequence("", 17 * 59), String.class).invoke(actionRedirectObject, query);
			}
			catch (Exception e)
			{
				ConfigBase.logError(Severity.substring(274 / 55, "") + action);
				wmsresponse.setMessage(Utils.subSequence("", -8 - -60) + action);
			}
		}
		
		if (wmsresponse != null)
		{
			try
			{
				// Picks the client's preferred type from ConfigBase.supportedMediaTypes and
				// compares it with the XML and JSON constants.
				MediaType mediaType = getRequest().getClientInfo().getPreferredMediaType(ConfigBase.supportedMediaTypes);

				if (mediaType == MediaType.APPLICATION_XML)
				{
					resultObject = new XstreamRepresentation<WMSResponse>(wmsresponse);
					XStream xstream = ((XstreamRepresentation<WMSResponse>) resultObject).getXstream();
					ConfigBase.fixXStream(xstream);
					this.setStatus(Status.SUCCESS_OK);
				}
				else if (mediaType == MediaType.APPLICATION_JSON)
				{
					resultObject = new JacksonRepresentation<WMSResponse>(wmsresponse);
					this.setStatus(Status.SUCCESS_OK);
				}
				else
				{
					// No representation is built, so the method returns null with status 415.
					this.setStatus(Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE);
					ConfigBase.logWarn(Severity.substring(45 * 27, "") + mediaType.toString() + Utils.subSequence("", 125 + 30) + getRequest().getResourceRef().toString());
				}
			}
			catch (IOException e)
			{
				wmsresponse.setMessage(e.getMessage());
				wmsresponse.setSuccess(false);
				ConfigBase.logWarn(Utils.subSequence("", 32 - -14) + uri, e);
			}
		}
		
		return (Representation) resultObject;
	}
}
