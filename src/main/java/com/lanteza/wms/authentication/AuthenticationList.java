/*
 * Holds authentication items by name in a HashMap. All three methods synchronize on the list, and
 * putting a repeated name replaces the earlier item.
 */
package com.lanteza.wms.authentication;

import java.util.HashMap;
import java.util.Map;

public class AuthenticationList
{
	private Map<String, AuthenticationItem> items = new HashMap<String, AuthenticationItem>();

	public synchronized void put(String name, AuthenticationItem item)
	{
		items.put(name, item);
	}

	public synchronized boolean exists(String name)
	{
		return items.containsKey(name);
	}

	public synchronized AuthenticationItem getAuthenticationItem(String name)
	{
		return items.get(name);
	}
}
