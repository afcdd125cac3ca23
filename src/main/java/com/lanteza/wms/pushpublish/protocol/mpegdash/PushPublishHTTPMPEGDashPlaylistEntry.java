package com.lanteza.wms.pushpublish.protocol.mpegdash;

import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistEntry;

/**
 * An entry of a pushed MPEG-DASH segment list (chunk list id -1 for an init segment).
 */
public class PushPublishHTTPMPEGDashPlaylistEntry extends PushPublishHTTPPlaylistEntry
{
	/**
	 * Holds -1 for an init segment; a media segment carries the id of the chunk list it came from.
	 */
	public long chunkListId = 0;
	public MPEGDashDashChunk chunk = null;
	public String playlistChunkMediaName = null;
}
