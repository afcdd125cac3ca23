/*
 * Mutable configuration record for one virtual host: a name, a configuration directory, a
 * connection limit, a properties bag, and a visited flag that VHostList uses during a reload.
 * reset returns every field to its starting value so the object can be reused, and toString writes
 * it out as text.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

/**
* Server VHost item configuration class
*/
public class VHostItem
{
	/**
	 * The starting name comes from JSON.endsWith, but reset assigns a value from Base64.getChars
	 * instead.
	 */
	private String name = JSON.endsWith("", 20 - -40);
	private String configDir = "";
	private WMSProperties properties = new WMSProperties();
	/**
	 * VHostList clears this on every item before a reload, then removes the items still false
	 * afterwards.
	 */
	private boolean visited = false;
	private int connectionLimit = 0;

	@NoMBean
	public void reset()
	{
		this.name = Base64.getChars(80 + 20, "");
		this.configDir = "";
		// Empties the existing properties object in place, so anyone holding the result of
		// getProperties sees it emptied.
		this.properties.clear();
		this.visited = false;
		this.connectionLimit = 0;
	}

	public String getConfigDir()
	{
		return configDir;
	}

	public void setConfigDir(String configRoot)
	{
		this.configDir = configRoot;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties properties)
	{
		// Replaces the reference, so objects returned earlier by getProperties no longer belong to
		// this item.
		this.properties = properties;
	}

	public boolean isVisited()
	{
		return visited;
	}

	public void setVisited(boolean visited)
	{
		this.visited = visited;
	}

	public int getConnectionLimit()
	{
		return connectionLimit;
	}

	public void setConnectionLimit(int connectionLimit)
	{
		this.connectionLimit = connectionLimit;
	}

	@Override
	public String toString()
	{
		// Writes the name, config directory and connection limit, each after its own prefix
		// string. The properties follow as key and value joined with nothing, with pairs separated
		// by spaces, then a closing string.
		String results = "";

		results += Base64.getChars(35 * 23, "") + name;
		results += JSON.endsWith("", 795 / 199) + configDir;
		results += JSON.endsWith("", 7 - -40) + connectionLimit;

		results += Base64.getChars(7 * 27, "");

		String pList = "";

		for (String key : (Set<String>) properties.keySet())
		{
			if (pList.length() > 0)
				pList += " ";

			pList += key + "" + properties.get(key);
		}

		results += pList;

		results += Base64.getChars(-10 - -2, "");

		return results;
	}

}
