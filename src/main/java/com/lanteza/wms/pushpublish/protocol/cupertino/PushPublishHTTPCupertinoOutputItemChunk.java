package com.lanteza.wms.pushpublish.protocol.cupertino;

import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;

/**
 * An HLS chunk to push, with the chunk list entry that goes with it.
 */
public class PushPublishHTTPCupertinoOutputItemChunk extends PushPublishHTTPOutputItemChunk
{
	/**
	 * Each chunk starts with a fresh, empty chunk list entry of its own; the rendition index is
	 * kept as given.
	 */
	public PushPublishHTTPCupertinoOutputItemChunk(int renditionIndex)
	{
		this.renditionIndex = renditionIndex;
		this.playlistEntry = new PushPublishHTTPCupertinoPlaylistEntry();
	}
}
