/*
 * Registry of stream definitions keyed by name in a synchronized map, read by direct lookup or as
 * a copied list of names.
 */
package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stream types of a VHost (its streams settings), by name.
 */
public class StreamList
{
	private Map<String, StreamItem> streamDefs = Collections.synchronizedMap(new HashMap<String, StreamItem>());

	/**
	 * Returns the live map, not a copy, so callers that iterate it must synchronize on it.
	 */
	public Map<String, StreamItem> getStreamDefs()
	{
		return streamDefs;
	}

	public StreamItem getStreamDef(String name)
	{
		// HashMap allows a null key, so the check keeps a null name from ever matching an entry
		// and answers null directly.
		return (name == null) ? null : streamDefs.get(name);
	}

	public List<String> getStreamTypeNames()
	{
		// Iterating a synchronized map's key set is not atomic, so the copy is made under the
		// map's lock and the caller gets a snapshot that later puts do not change.
		synchronized (streamDefs)
		{
			return new ArrayList<String>(streamDefs.keySet());
		}
	}
}
