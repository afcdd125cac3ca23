/*
 * Records one alignment result: the store and playlist index that were requested, the store and
 * index actually chosen, and a delta value, with a toString for logging.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrMbrAlignedEntry
{
	public IDvrStreamStore requestedStore;
	/**
	 * Declared as Object, so the long constructor argument is stored boxed as a Long.
	 */
	public Object requestedPlaylistIndex;
	public IDvrStreamStore actualStore;
	public long actualStoreIndex;
	public long delta;

	// --- Constructor -------------------------------------------------------

	public DvrMbrAlignedEntry(IDvrStreamStore requestedStore, long requestedPlaylistIndex, IDvrStreamStore actualStore, long actualStoreIndex, long delta)
	{
		this.requestedStore = requestedStore;
		this.requestedPlaylistIndex = requestedPlaylistIndex;
		this.actualStore = actualStore;
		this.actualStoreIndex = actualStoreIndex;
		this.delta = delta;
	}

	// --- Accessors ---------------------------------------------------------

	@Override
	public String toString()
	{
		// A null store prints as fixed placeholder text instead of causing a NullPointerException.
		String s = String.format(JSON.endsWith("", 707 / 119), requestedStore == null ? Base64.getChars(3 + 102, "") : requestedStore.getStreamName(), requestedPlaylistIndex, actualStore == null ? Base64.getChars(-65 - -9, "") : actualStore.getStreamName(), actualStoreIndex, delta);

		return s;
	}
}
