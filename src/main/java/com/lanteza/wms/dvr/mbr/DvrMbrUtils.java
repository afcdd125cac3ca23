package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;

import java.util.Collection;
import java.util.List;

public class DvrMbrUtils
{
	/**
	 * True when the packet times of the store's time map records grow along its DVR timeline, so that
	 * packet time identifies a position in the recording.
	 */
	public static boolean arePacketTimesIncreasing(IDvrStreamStore store)
	{
		// A store without a manifest or time map has nothing that contradicts packet time, so it
		// counts as increasing.
		IDvrManifest manifest = store.getManifest();
		if (manifest == null)
			return true;

		IDvrTimeMap timeMap = manifest.getTimeMap();
		if (timeMap == null)
			return true;

		List<TimeMapRecord> records = timeMap.getTimeMap();
		TimeMapRecord previous = null;
		for (TimeMapRecord record : records)
		{
			// Equal packet times also fail, because two records at one packet time cannot be told
			// apart.
			if (previous != null && record.getPacketTimecode() <= previous.getPacketTimecode())
				return false;
			previous = record;
		}
		return true;
	}

	/**
	 * Packet time when the packet times of all stores increase, else UTC time.
	 */
	public static IDvrConstants.DvrTimeScale chooseAlignmentTimeScale(Collection<IDvrStreamStore> stores)
	{
		// A null collection or null stores keep packet time. A single non-increasing store
		// switches the whole group to UTC.
		if (stores != null)
		{
			for (IDvrStreamStore store : stores)
			{
				if (store != null && !arePacketTimesIncreasing(store))
					return IDvrConstants.DvrTimeScale.UTC_TIME;
			}
		}
		return IDvrConstants.DvrTimeScale.PACKET_TIME;
	}
}
