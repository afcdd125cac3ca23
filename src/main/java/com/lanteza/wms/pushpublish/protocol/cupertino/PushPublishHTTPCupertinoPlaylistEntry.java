package com.lanteza.wms.pushpublish.protocol.cupertino;

import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistEntry;

/**
 * An entry of a pushed HLS chunk list: the lines that the packetizer's chunk list has for the chunk.
 */
public class PushPublishHTTPCupertinoPlaylistEntry extends PushPublishHTTPPlaylistEntry
{
	/**
	 * Every field starts at zero or null, so an entry that was never filled from the packetizer's
	 * chunk list carries no lines.
	 */
	public long chunkListId = 0;
	public String playlistHeader = null;
	public String playlistChunkDescription = null;
	public String playlistChunkMediaName = null;
	public double playlistDuration = 0;
	public String playlistChunkKey = null;
	public String playlistChunkDiscontinuity = null;
	public String playlistChunkMap = null;
	public String playlistChunkByteRange = null;
}
