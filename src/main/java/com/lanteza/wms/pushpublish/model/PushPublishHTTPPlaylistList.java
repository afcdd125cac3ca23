package com.lanteza.wms.pushpublish.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The chunk list of one rendition of an HTTP push: its entries, the next chunk number and its bitrate.
 */
public class PushPublishHTTPPlaylistList
{
	public List<PushPublishHTTPPlaylistEntry> entries = new ArrayList<PushPublishHTTPPlaylistEntry>();
	public long nextChunkId = 0;
	public long bitrate = 0;
	/**
	 * Set on every list at once by markAllAsDiscontinuity.
	 */
	public boolean markEntryAsDiscontinuity = false;
}
