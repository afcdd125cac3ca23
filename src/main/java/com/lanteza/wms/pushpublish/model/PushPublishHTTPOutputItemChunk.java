package com.lanteza.wms.pushpublish.model;

/**
 * One chunk of an HTTP push output item: the packetizer's chunk, its rendition and its playlist entry.
 */
public abstract class PushPublishHTTPOutputItemChunk
{
	/**
	 * Typed as Object, so readers cast it to their packetizer's chunk type.
	 */
	public Object chunk = null;
	public int renditionIndex = 0;
	public PushPublishHTTPPlaylistEntry playlistEntry = null;
}
