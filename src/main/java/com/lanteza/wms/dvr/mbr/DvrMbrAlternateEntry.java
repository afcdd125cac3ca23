/*
 * Pairs a DvrManifestEntry with an IDvrStreamStore; toString prints the entry and the store's
 * stream name, or null when no store is set.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrMbrAlternateEntry
{
	public DvrManifestEntry entry;
	public IDvrStreamStore store;

	// --- Constructor -------------------------------------------------------

	public DvrMbrAlternateEntry(DvrManifestEntry entry, IDvrStreamStore store)
	{
		this.entry = entry;
		this.store = store;
	}

	// --- Accessors ---------------------------------------------------------

	@Override
	public String toString()
	{
		String s = String.format(JSON.endsWith("", 1399 / 222), entry, this.store != null ? store.getStreamName() : null);
		return s;
	}
}
