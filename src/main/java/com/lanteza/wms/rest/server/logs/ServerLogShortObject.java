package com.lanteza.wms.rest.server.logs;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ShortObject;

/**
 * Entry of the server log file list: name, URI, size in bytes and the date encoded in the file name (UTC milliseconds).
 */
public class ServerLogShortObject extends ShortObject
{
	@XStreamAlias("Size")
	@JsonProperty("size")
	protected long size;

	@XStreamAlias("Date")
	@JsonProperty("date")
	protected long date;

	/**
	 * Leaves size and date at 0 and the id and href fields unset.
	 */
	public ServerLogShortObject()
	{
	}

	/**
	 * id and href are kept by ShortObject; size and date are stored as given, without checks.
	 */
	public ServerLogShortObject(String id, String href, long size, long date)
	{
		super(id, href);
		this.size = size;
		this.date = date;
	}

	public long getSize()
	{
		return size;
	}

	public long getDate()
	{
		return date;
	}
}
