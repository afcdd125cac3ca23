package com.lanteza.wms.dvr;

import java.util.List;

/**
 * Declares a channel that maps times between the packet, UTC and DVR scales in both directions.
 */
public interface IDvrTimeMap extends IDvrChannelManifest
{
	public List<TimeMapRecord> getTimeMap();
	public List<DvrManifestTimeMapEntry> getTimeMapEntries();
	public long utcToDvr(long utcDate);
	/**
	 * DvrTimeScaleUtils calls this with the request's own scale and clamps negative results to 0.
	 */
	public long toDvr(long mezzaineTc, IDvrConstants.DvrTimeScale mezzanineTimeScale);
	public long ptToDvr(long packetTimecode);
	public long dvrToUtc(long dvrTimecode);
	public boolean containsTime(long time, IDvrConstants.DvrTimeScale scale);
	public long dvrToPt(long dvrTimecode);
}
