/*
 * Mutable holder pairing a store and one of its manifest entries with an index and start and stop
 * deltas, plus a formatted string form.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrMbrShiftedEntry
{
	public long start;
	public long stop;
	public long index;
	public IDvrStreamStore store;
	public DvrManifestEntry entry;
	
	public DvrMbrShiftedEntry(IDvrStreamStore store, DvrManifestEntry manEntry, long index, long deltaStart, long deltaEnd)
	{
		this.store = store;
		this.entry = manEntry;
		this.index = index;
		this.start = deltaStart;
		this.stop = deltaEnd;
	}
	
	@Override
	public String toString()
	{
		// Both store and entry are dereferenced, so toString requires them to be non-null.
		return String.format(Base64.getChars(55 + 8, ""), this.index, this.start, this.stop, this.store.getStreamName(), this.entry.getManifestRepresentation());
	}

}
