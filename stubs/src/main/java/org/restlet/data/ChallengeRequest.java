// Stand-in for the Restlet 2.x REST framework (org.restlet), written for this project from its callers.
package org.restlet.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A challenge sent by a server (the WWW-Authenticate header): scheme, realm and, for HTTP digest,
 * nonce, opaque, qop and algorithm.
 */
public class ChallengeRequest
{
	private ChallengeScheme scheme;
	private String realm;
	private String serverNonce;
	private String opaque;
	private String qop;
	private String algorithm;
	private boolean stale;

	public ChallengeRequest(ChallengeScheme scheme, String realm)
	{
		this.scheme = scheme;
		this.realm = realm;
	}

	public ChallengeScheme getScheme()
	{
		return scheme;
	}

	public String getRealm()
	{
		return realm;
	}

	public String getServerNonce()
	{
		return serverNonce;
	}

	public void setServerNonce(String serverNonce)
	{
		this.serverNonce = serverNonce;
	}

	public String getOpaque()
	{
		return opaque;
	}

	public void setOpaque(String opaque)
	{
		this.opaque = opaque;
	}

	public String getQop()
	{
		return qop;
	}

	public void setQop(String qop)
	{
		this.qop = qop;
	}

	public String getAlgorithm()
	{
		return algorithm;
	}

	public void setAlgorithm(String algorithm)
	{
		this.algorithm = algorithm;
	}

	public void setStale(boolean stale)
	{
		this.stale = stale;
	}

	/**
	 * The WWW-Authenticate header value.
	 */
	public String toHeaderValue()
	{
		// Restlet's own ChallengeRequest neither formats nor parses this header, since its engine
		// writes and reads WWW-Authenticate, so this method and parse below exist only in this
		// stub.
		StringBuilder value = new StringBuilder(scheme.getTechnicalName()).append(" realm=").append(quote(realm));
		if (serverNonce != null)
			value.append(", nonce=").append(quote(serverNonce));
		if (opaque != null)
			value.append(", opaque=").append(quote(opaque));
		if (qop != null)
			value.append(", qop=").append(quote(qop));
		if (algorithm != null)
			value.append(", algorithm=").append(algorithm);
		if (stale)
			value.append(", stale=true");
		return value.toString();
	}

	/**
	 * Reads a WWW-Authenticate header value; null when the scheme is unknown.
	 */
	public static ChallengeRequest parse(String header)
	{
		String[] schemeAndRest = header.trim().split("\\s+", 2);
		ChallengeScheme scheme = ChallengeScheme.valueOfTechnicalName(schemeAndRest[0]);
		if (scheme == null)
			return null;
		Map<String, String> params = parseParameters(schemeAndRest.length > 1 ? schemeAndRest[1] : "");
		ChallengeRequest request = new ChallengeRequest(scheme, params.get("realm"));
		request.serverNonce = params.get("nonce");
		request.opaque = params.get("opaque");
		request.qop = params.get("qop");
		request.algorithm = params.get("algorithm");
		request.stale = "true".equalsIgnoreCase(params.get("stale"));
		return request;
	}

	static String quote(String value)
	{
		return "\"" + (value == null ? "" : value.replace("\\", "\\\\").replace("\"", "\\\"")) + "\"";
	}

	/**
	 * Reads 'name=value, name="quoted, value"' pairs; names are lower-cased.
	 */
	static Map<String, String> parseParameters(String text)
	{
		Map<String, String> params = new LinkedHashMap<String, String>();
		int i = 0;
		int n = text.length();
		while (i < n)
		{
			while (i < n && (text.charAt(i) == ',' || Character.isWhitespace(text.charAt(i))))
				i++;
			int eq = text.indexOf('=', i);
			if (eq < 0)
				break;
			String name = text.substring(i, eq).trim().toLowerCase();
			i = eq + 1;
			while (i < n && Character.isWhitespace(text.charAt(i)))
				i++;
			StringBuilder value = new StringBuilder();
			if (i < n && text.charAt(i) == '"')
			{
				for (i++; i < n && text.charAt(i) != '"'; i++)
				{
					if (text.charAt(i) == '\\' && i + 1 < n)
						i++;
					value.append(text.charAt(i));
				}
				i++;
			}
			else
			{
				for (; i < n && text.charAt(i) != ','; i++)
					value.append(text.charAt(i));
			}
			params.put(name, value.toString().trim());
		}
		return params;
	}
}
