/*
 * Adds to the shared delete flag the fragment's chunk list number, the packetizer's fragment
 * object and its media name.
 */
package com.lanteza.wms.pushpublish.protocol.sanjose;

import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistEntry;

/**
 * An entry of a pushed HDS fragment list.
 */
public class PushPublishHTTPSanJosePlaylistEntry extends PushPublishHTTPPlaylistEntry
{
	public long chunkListId = 0;
	public LiveStreamPacketizerSanJoseChunk chunk = null;
	public String playlistChunkMediaName = null;
}
