/*
 * Keeps timed text definitions by name in five maps. Each map is a synchronized LinkedHashMap, so
 * iteration follows insertion order and each single get, put or containsKey call runs under the
 * map's lock. The getters return the maps themselves, so entries are added by putting them into
 * the returned map.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderItem;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The timed text definitions of a virtual host by name: timed text types, output types, VOD and live
 * providers and live ingest types, in the order they were loaded.
 */
public class TimedTextProviderConfiguration
{
	/**
	 * Each map starts empty, and a name missing from it makes the single-name lookups return null.
	 */
	private Map<String, TimedTextTypeItem> timedTextTypeDefs = Collections.synchronizedMap(new LinkedHashMap<String, TimedTextTypeItem>());
	private Map<String, TimedTextOutputTypeItem> timedTextOutputTypeDefs = Collections.synchronizedMap(new LinkedHashMap<String, TimedTextOutputTypeItem>());
	private Map<String, VODTimedTextProviderItem> vodTimedTextProviderDefs = Collections.synchronizedMap(new LinkedHashMap<String, VODTimedTextProviderItem>());
	private Map<String, TimedTextLiveIngestTypeItem> timedTextLiveIngestTypeDefs = Collections.synchronizedMap(new LinkedHashMap<String, TimedTextLiveIngestTypeItem>());
	private Map<String, LiveTimedTextProviderItem> liveTimedTextProviderDefs = Collections.synchronizedMap(new LinkedHashMap<String, LiveTimedTextProviderItem>());

	public Map<String, TimedTextTypeItem> getTimedTextTypeDefs()
	{
		// Returns the shared map, not a copy, so entries put through it are what later lookups
		// see. Iterating over it, as with any Collections.synchronizedMap, needs a synchronized
		// block on the map.
		return timedTextTypeDefs;
	}

	public TimedTextTypeItem getTimedTextTypeDef(String name)
	{
		return timedTextTypeDefs.get(name);
	}

	public Map<String, TimedTextOutputTypeItem> getTimedTextOutputTypeDefs()
	{
		return timedTextOutputTypeDefs;
	}

	public TimedTextOutputTypeItem getTimedTextOutputTypeDef(String name)
	{
		return timedTextOutputTypeDefs.get(name);
	}

	public Map<String, VODTimedTextProviderItem> getVODTimedTextProviderDefs()
	{
		return vodTimedTextProviderDefs;
	}

	public VODTimedTextProviderItem getVODTimedTextProviderDef(String name)
	{
		return vodTimedTextProviderDefs.get(name);
	}

	public boolean containsVODTimedTextProviderDef(String name)
	{
		// Unlike getVODTimedTextProviderDef, this tells a name mapped to null apart from a name
		// that is absent.
		return vodTimedTextProviderDefs.containsKey(name);
	}

	public Map<String, TimedTextLiveIngestTypeItem> getTimedTextLiveIngestTypeDefs()
	{
		return timedTextLiveIngestTypeDefs;
	}

	public Map<String, LiveTimedTextProviderItem> getLiveTimedTextProviderDefs()
	{
		return liveTimedTextProviderDefs;
	}
}
