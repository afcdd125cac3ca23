// Stand-in for the Restlet 2.x REST framework (org.restlet), written for this project from its callers.
package org.restlet.data;

import java.util.ArrayList;
import java.util.List;

import org.restlet.security.User;

/**
 * What a call tells about its client: address, agent, the media types it accepts, its user.
 */
public class ClientInfo
{
	private String address;
	private String agent;
	private User user;
	private boolean authenticated;
	private final List<MediaType> acceptedTypes = new ArrayList<MediaType>();
	private final List<Float> acceptedQualities = new ArrayList<Float>();

	public String getAddress()
	{
		return address;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	public void setAgent(String agent)
	{
		this.agent = agent;
	}

	/**
	 * The product name of the User-Agent (before the first '/').
	 */
	public String getAgentName()
	{
		if (agent == null)
			return null;
		String product = agent.trim().split("\\s+")[0];
		int slash = product.indexOf('/');
		return slash < 0 ? product : product.substring(0, slash);
	}

	/**
	 * The product version of the User-Agent (after the first '/').
	 */
	public String getAgentVersion()
	{
		if (agent == null)
			return null;
		String product = agent.trim().split("\\s+")[0];
		int slash = product.indexOf('/');
		return slash < 0 ? null : product.substring(slash + 1);
	}

	public User getUser()
	{
		return user;
	}

	public void setUser(User user)
	{
		this.user = user;
	}

	public void setAuthenticated(boolean authenticated)
	{
		this.authenticated = authenticated;
	}

	/**
	 * Restlet returns Preference<MediaType> items that carry their quality; here the bare types
	 * are returned and their qualities are kept in a separate list.
	 */
	public List<MediaType> getAcceptedMediaTypes()
	{
		return acceptedTypes;
	}

	public void accept(MediaType type, float quality)
	{
		acceptedTypes.add(type);
		acceptedQualities.add(quality);
	}

	/**
	 * Reads an Accept header value: "type/sub;q=0.8, ...".
	 */
	public void parseAccept(String header)
	{
		acceptedTypes.clear();
		acceptedQualities.clear();
		for (String item : header.split(","))
		{
			String[] parts = item.split(";");
			MediaType type = MediaType.valueOf(parts[0]);
			if (type == null)
				continue;
			float quality = 1f;
			for (int i = 1; i < parts.length; i++)
			{
				String param = parts[i].trim();
				if (param.startsWith("q="))
				{
					try
					{
						quality = Float.parseFloat(param.substring(2).trim());
					}
					catch (NumberFormatException e)
					{
						quality = 0f;
					}
				}
			}
			accept(type, quality);
		}
	}

	/**
	 * The supported type the client likes best: highest quality among its accepted types (a more
	 * specific accepted type wins over a wildcard), ties going to the earlier supported type. With no
	 * accepted types every type is welcome and the first supported one is chosen.
	 */
	public MediaType getPreferredMediaType(List<MediaType> supported)
	{
		if (supported == null || supported.isEmpty())
			return null;
		if (acceptedTypes.isEmpty())
			return supported.get(0);
		MediaType best = null;
		float bestQuality = 0f;
		for (MediaType candidate : supported)
		{
			float quality = -1f;
			int specificity = -1;
			for (int i = 0; i < acceptedTypes.size(); i++)
			{
				MediaType accepted = acceptedTypes.get(i);
				if (!accepted.includes(candidate))
					continue;
				int s = accepted.getMainType().equals("*") ? 0 : accepted.getSubType().equals("*") ? 1 : 2;
				if (s > specificity)
				{
					specificity = s;
					quality = acceptedQualities.get(i);
				}
			}
			if (quality > bestQuality)
			{
				best = candidate;
				bestQuality = quality;
			}
		}
		return best;
	}
}
