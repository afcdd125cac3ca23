package com.lanteza.wms.stream.file;

import java.util.ArrayList;
import java.util.List;

/**
 * The files a stream plays one after the other.
 */
public class Playlist
{
	private List<PlaylistNode> nodes = new ArrayList<PlaylistNode>();

	/**
	 * Nodes may be added by setName while a player reads them; every access goes through this
	 * object's lock.
	 */
	public synchronized void add(PlaylistNode node)
	{
		nodes.add(node);
	}

	/**
	 * @return the node at the index, or null if there is none
	 */
	public synchronized PlaylistNode get(int index)
	{
		if (index < 0 || index >= nodes.size())
			return null;
		return nodes.get(index);
	}

	public synchronized int size()
	{
		return nodes.size();
	}
}
