/*
 * Keeps the virtual host items keyed by name and a list of IVHostItemNotify listeners. loadConfig
 * reads the vhosts configuration through VHostListUtils. reloadConfig marks every item unvisited,
 * loads again, then removes each item the load left unvisited, telling listeners first. Each
 * collection is locked on itself, and notifications run over a copy of the listeners taken under
 * that lock.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.util.VHostListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VHostList
{
	/**
	 * Locked on itself; getVHostMap hands out this same map, so callers that iterate it should
	 * lock on it too.
	 */
	private Map<String, VHostItem> items = new HashMap<String, VHostItem>();
	private List<IVHostItemNotify> listeners = new ArrayList<IVHostItemNotify>();

	public VHostList()
	{
		super();
	}

	public void loadConfig()
	{
		// If Bootstrap gives no URL, a message is printed to standard output and nothing is
		// loaded.
		String xmlURL = Bootstrap.getVHostsXMLURL();
		if (xmlURL != null)
		{
			VHostListUtils.loadConfigFile(this, xmlURL);
		}
		else
		{
			System.out.println(Base64.getChars(748 / 175, ""));
		}
	}

	/**
	 * The order matters: marking first means only items that loadConfig marks visited again
	 * survive. Removing before loading would drop every item.
	 */
	public void reloadConfig()
	{
		this.markAllUnvisited();
		this.loadConfig();
		this.removeUnvisited();
	}
	
	private final void markAllUnvisited()
	{
		synchronized(items)
		{
			for (VHostItem vhostItem : items.values())
				vhostItem.setVisited(false);
		}
	}
	
	private final void removeUnvisited()
	{
		synchronized(items)
		{
			// Iterates over a copy of the keys, so removing entries from the map inside the loop
			// does not throw ConcurrentModificationException.
			for (String keyName : new ArrayList<String>(items.keySet()))
			{
				VHostItem vhostItem = items.get(keyName);
				if (!vhostItem.isVisited())
				{
					// Listeners hear about the destruction while the item is still in the map and
					// the items lock is still held.
					this.notifyVHostItemDestroy(vhostItem);
					items.remove(keyName);
				}
			}
		}
	}

	public Map<String, VHostItem> getVHostMap()
	{
		return items;
	}

	public void addVHostItemListener(IVHostItemNotify listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}

	public void removeVHostItemListener(IVHostItemNotify listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}

	public void notifyVHostItemCreate(VHostItem vhostItem)
	{
		ArrayList<IVHostItemNotify> listenersCopy = null;
		synchronized (listeners)
		{
			// Copies the list under the lock so callbacks run without the lock held, and listeners
			// added or removed during a callback do not disturb this loop.
			listenersCopy = new ArrayList<IVHostItemNotify>(listeners);
		}
		
		for(IVHostItemNotify listener : listenersCopy)
		{
			listener.onVHostItemCreate(vhostItem);
		}
	}
	
	public void notifyVHostItemUpdate(VHostItem vhostItem)
	{
		ArrayList<IVHostItemNotify> listenersCopy = null;
		synchronized (listeners)
		{
			listenersCopy = new ArrayList<IVHostItemNotify>(listeners);
		}
		
		for(IVHostItemNotify listener : listenersCopy)
		{
			listener.onVHostItemUpdate(vhostItem);
		}
	}

	public void notifyVHostItemDestroy(VHostItem vhostItem)
	{
		ArrayList<IVHostItemNotify> listenersCopy = null;
		synchronized (listeners)
		{
			listenersCopy = new ArrayList<IVHostItemNotify>(listeners);
		}
		
		for(IVHostItemNotify listener : listenersCopy)
		{
			listener.onVHostItemDestroy(vhostItem);
		}
	}
	
	public List<String> getVHostNames()
	{
		ArrayList<String> list = null;
		synchronized (items)
		{
			// Returns a copy, so later changes to the map do not show up in the list.
			list = new ArrayList<String>(items.keySet());
		}
		return list;
	}
	
	public List<VHostItem> getVHostItems()
	{
		ArrayList<VHostItem> list = null;
		synchronized (items)
		{
			list = new ArrayList<VHostItem>(items.values());
		}
		return list;
	}

}
