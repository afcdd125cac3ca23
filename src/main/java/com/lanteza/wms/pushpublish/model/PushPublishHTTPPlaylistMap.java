package com.lanteza.wms.pushpublish.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The chunk lists of an HTTP push by rendition. It can outlive its push session (playlists across
 * sessions): a new session of the same push takes it over and goes on numbering the chunks. It stays
 * valid while a session builds it or for the playlist timeout after the last update.
 */
public class PushPublishHTTPPlaylistMap implements IPushPublishCrossSession
{
	public Map<Integer, PushPublishHTTPPlaylistList> map = new HashMap<Integer, PushPublishHTTPPlaylistList>();
	public long lastUpdate = System.currentTimeMillis();
	private PushPublishHTTPBase builder = null;
	/**
	 * Kept from the last non-null builder, so the timeout still applies after the builder is
	 * cleared. It stays 0 if none was ever set, and the map is then invalid as soon as it has no
	 * builder.
	 */
	private int playlistTimeout = 0;

	public PushPublishHTTPPlaylistMap(PushPublishHTTPBase builder)
	{
		setBuilder(builder);
	}

	public synchronized PushPublishHTTPBase getBuilder()
	{
		return builder;
	}

	public synchronized void setBuilder(PushPublishHTTPBase builder)
	{
		this.builder = builder;
		// Clearing the builder restarts the timeout from now.
		if (builder != null)
			playlistTimeout = builder.getPlaylistTimeout();
		else
			lastUpdate = System.currentTimeMillis();
	}

	// the next entry of every chunk list starts after a break in the stream
	public synchronized void markAllAsDiscontinuity()
	{
		for (PushPublishHTTPPlaylistList list : map.values())
			list.markEntryAsDiscontinuity = true;
	}

	@Override
	public synchronized boolean isSessionValid()
	{
		return builder != null || System.currentTimeMillis() - lastUpdate < playlistTimeout;
	}
}
