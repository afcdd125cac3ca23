// Stand-in for the Restlet 2.x REST framework (org.restlet), written for this project from its callers.
package org.restlet.data;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;

import org.restlet.Response;
import org.restlet.engine.util.Base64;
import org.restlet.ext.crypto.DigestUtils;

/**
 * The credentials of a call (the Authorization header). For HTTP basic: identifier and secret. For HTTP
 * digest, on the client side the secret is the password and the digest is computed when the header is
 * written; on the server side the parsed fields are kept and the "response" hash is in getDigestResponse().
 */
public class ChallengeResponse
{
	private static final SecureRandom random = new SecureRandom();

	private ChallengeScheme scheme;
	private String identifier;
	private char[] secret;
	private String realm;
	private String serverNonce;
	private String clientNonce;
	private String serverNounceCount;
	private String digestRef;
	private String qop;
	private String opaque;
	private String digestAlgorithm;
	private String digestResponse;

	public ChallengeResponse(ChallengeScheme scheme, String identifier, char[] secret)
	{
		this.scheme = scheme;
		this.identifier = identifier;
		this.secret = secret;
	}

	public ChallengeResponse(ChallengeScheme scheme, String identifier, String secret)
	{
		this(scheme, identifier, secret == null ? null : secret.toCharArray());
	}

	/**
	 * Answers a server's challenge (as received in a response) with the given credentials.
	 */
	public ChallengeResponse(ChallengeRequest challengeRequest, Response response, String identifier, char[] secret)
	{
		this(challengeRequest.getScheme(), identifier, secret);
		this.realm = challengeRequest.getRealm();
		this.serverNonce = challengeRequest.getServerNonce();
		this.opaque = challengeRequest.getOpaque();
		this.digestAlgorithm = challengeRequest.getAlgorithm();
		String offered = challengeRequest.getQop();
		if (offered != null)
		{
			for (String option : offered.split(","))
			{
				if (option.trim().equals("auth"))
					this.qop = "auth";
			}
		}
		if (response != null && response.getRequest() != null)
			this.digestRef = requestUri(response.getRequest().getResourceRef());
		byte[] nonce = new byte[8];
		random.nextBytes(nonce);
		this.clientNonce = DigestUtils.toHex(nonce);
		this.serverNounceCount = "00000001";
	}

	public ChallengeScheme getScheme()
	{
		return scheme;
	}

	public String getIdentifier()
	{
		return identifier;
	}

	public char[] getSecret()
	{
		return secret;
	}

	public String getRealm()
	{
		return realm;
	}

	public String getServerNonce()
	{
		return serverNonce;
	}

	public String getClientNonce()
	{
		return clientNonce;
	}

	/**
	 * The nonce count is kept as the header's eight-digit hex string here, where Restlet's
	 * getServerNounceCount gives an int and getServerNounceCountAsHex gives the string.
	 */
	public String getServerNounceCount()
	{
		return serverNounceCount;
	}

	/**
	 * The "uri" of a digest response.
	 */
	public String getDigestRef()
	{
		return digestRef;
	}

	public String getQuality()
	{
		return qop;
	}

	public String getOpaque()
	{
		return opaque;
	}

	public String getDigestResponse()
	{
		return digestResponse;
	}

	/**
	 * The path and query that a digest response signs.
	 */
	public static String requestUri(Reference ref)
	{
		String path = ref.getPath().isEmpty() ? "/" : ref.getPath();
		return ref.getQuery() == null ? path : path + "?" + ref.getQuery();
	}

	/**
	 * The Authorization header value for a call with this method to this path and query.
	 */
	public String toHeaderValue(Method method, String uri)
	{
		String id = identifier == null ? "" : identifier;
		String password = secret == null ? "" : new String(secret);
		if (scheme == ChallengeScheme.HTTP_BASIC)
			return "Basic " + Base64.encode((id + ":" + password).getBytes(StandardCharsets.UTF_8), false);
		String ref = digestRef == null ? uri : digestRef;
		String ha1 = DigestUtils.toMd5(id + ":" + (realm == null ? "" : realm) + ":" + password);
		String ha2 = DigestUtils.toMd5(method.getName() + ":" + ref);
		String hash = qop == null ? DigestUtils.toMd5(ha1 + ":" + serverNonce + ":" + ha2) : DigestUtils.toMd5(ha1 + ":" + serverNonce + ":" + serverNounceCount + ":" + clientNonce + ":" + qop + ":" + ha2);
		StringBuilder value = new StringBuilder("Digest username=").append(ChallengeRequest.quote(id));
		value.append(", realm=").append(ChallengeRequest.quote(realm));
		value.append(", nonce=").append(ChallengeRequest.quote(serverNonce));
		value.append(", uri=").append(ChallengeRequest.quote(ref));
		value.append(", response=").append(ChallengeRequest.quote(hash));
		if (qop != null)
			value.append(", qop=").append(qop).append(", nc=").append(serverNounceCount).append(", cnonce=").append(ChallengeRequest.quote(clientNonce));
		if (opaque != null)
			value.append(", opaque=").append(ChallengeRequest.quote(opaque));
		if (digestAlgorithm != null)
			value.append(", algorithm=").append(digestAlgorithm);
		return value.toString();
	}

	/**
	 * Reads an Authorization header value; null when the scheme is unknown or the value is malformed.
	 */
	public static ChallengeResponse parse(String header)
	{
		String[] schemeAndRest = header.trim().split("\\s+", 2);
		ChallengeScheme scheme = ChallengeScheme.valueOfTechnicalName(schemeAndRest[0]);
		String rest = schemeAndRest.length > 1 ? schemeAndRest[1].trim() : "";
		if (scheme == ChallengeScheme.HTTP_BASIC)
		{
			String decoded;
			try
			{
				decoded = new String(Base64.decode(rest), StandardCharsets.UTF_8);
			}
			catch (IllegalArgumentException e)
			{
				return null;
			}
			int colon = decoded.indexOf(':');
			if (colon < 0)
				return null;
			return new ChallengeResponse(scheme, decoded.substring(0, colon), decoded.substring(colon + 1).toCharArray());
		}
		if (scheme != ChallengeScheme.HTTP_DIGEST)
			return null;
		Map<String, String> params = ChallengeRequest.parseParameters(rest);
		ChallengeResponse response = new ChallengeResponse(scheme, params.get("username"), (char[]) null);
		response.realm = params.get("realm");
		response.serverNonce = params.get("nonce");
		response.digestRef = params.get("uri");
		response.digestResponse = params.get("response");
		response.qop = params.get("qop");
		response.serverNounceCount = params.get("nc");
		response.clientNonce = params.get("cnonce");
		response.opaque = params.get("opaque");
		response.digestAlgorithm = params.get("algorithm");
		return response;
	}
}
