/*
 * Keeps packetizer definitions in a HashMap keyed by name, with lookup, presence checks and a name
 * listing.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerList
{
	private Map<String, LiveStreamPacketizerItem> packetizerDefs = new HashMap<String, LiveStreamPacketizerItem>();
	
	/**
	 * Returns the live map, so callers add or remove definitions through it.
	 */
	public Map<String, LiveStreamPacketizerItem> getLiveStreamPacketizerDefs()
	{
		return packetizerDefs;
	}

	// return list of PacketizerDefs names
	public List<String> getLiveStreamPacketizerNames()
	{
		// A copy of the keys, in no defined order, that later map changes do not affect.
		return new ArrayList<String>(packetizerDefs.keySet());
	}

	// return Packetizer Def object
	public LiveStreamPacketizerItem getLiveStreamPacketizerDef(String name)
	{
		return packetizerDefs.get(name);
	}

	public boolean containsLiveStreamPacketizerDef(String name)
	{
		return packetizerDefs.containsKey(name);
	}
	
	@Override
	public String toString()
	{
		return String.format(JSON.endsWith("", 5 * 47), packetizerDefs);
	}

}
