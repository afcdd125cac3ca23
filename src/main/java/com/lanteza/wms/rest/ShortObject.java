/*
 * Holds an id and an href. XStream writes both as attributes and Jackson writes them as the JSON
 * properties id and href. Equality compares both fields, and a null field equals only another
 * null.
 */
package com.lanteza.wms.rest;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * Entry of a REST list: the name of an item and the URI of its own resource.
 */
public class ShortObject
{
	@XStreamAlias("id")
	@XStreamAsAttribute
	@JsonProperty("id")
	protected String id;

	@XStreamAlias("href")
	@XStreamAsAttribute
	@JsonProperty("href")
	protected String href;

	public ShortObject()
	{
	}

	public ShortObject(String id, String href)
	{
		this.id = id;
		this.href = href;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	@Override
	public boolean equals(Object other)
	{
		if (!(other instanceof ShortObject))
			return false;
		ShortObject o = (ShortObject) other;
		return (id == null ? o.id == null : id.equals(o.id)) && (href == null ? o.href == null : href.equals(o.href));
	}

	/**
	 * Hashes only id, which stays consistent with equals because equal objects share an id;
	 * entries that differ only in href get the same hash.
	 */
	@Override
	public int hashCode()
	{
		return id == null ? 0 : id.hashCode();
	}
}
