/*
 * Writes DVR manifest contents to the info log for debugging. dumpManifest visits a fixed list of
 * channel indexes, dumpChannelManifest walks one channel's index map, and dumpManifestEntry logs a
 * single entry behind a prefix. The overloads without a flag turn summary mode on.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChannelManifest;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Map;
import java.util.Set;

public class DvrManifestDebugUtils {

	
	private static final Class<DvrManifestDebugUtils> logClass = DvrManifestDebugUtils.class;
	
	public static void dumpManifest(String prefix, IDvrManifest manifest, boolean doSummary){
		// Only channels 0, 999, 998, 9 and 8 are dumped, in that order; other channel indexes are
		// never visited.
		dumpChannelManifest(prefix, manifest.getManifestChannel(0), doSummary);
		dumpChannelManifest(prefix, manifest.getManifestChannel(999), doSummary);
		dumpChannelManifest(prefix, manifest.getManifestChannel(998), doSummary);
		dumpChannelManifest(prefix, manifest.getManifestChannel(9), doSummary);
		dumpChannelManifest(prefix, manifest.getManifestChannel(8), doSummary);
	}
	

	public static void dumpManifest(String prefix, IDvrManifest manifest){
		dumpManifest(prefix, manifest, true);
	}
	
	public static void dumpChannelManifest(String prefix, IDvrChannelManifest cm){
		dumpChannelManifest(prefix, cm, true);
	}
	
	public static void dumpChannelManifest(String prefix, IDvrChannelManifest cm, boolean doSummary){
		// Starts at -1 so the increment at the top of the loop gives the first entry index 0.
		int cnt = -1;
		Set<Map.Entry<Integer, DvrManifestEntry>> set = cm.getIndexMap().entrySet();
		int sz = set.size();
		
		doSummary = doSummary && sz > 2; //don't summarize if there is only two elements
		
		for (Map.Entry<Integer, DvrManifestEntry> entry : set) {
			cnt++;
			if (doSummary) {
				// summary: first entry, a marker line, then the last entry
				if (cnt == 1) {
					WMSLoggerFactory.getLogger(logClass).info(prefix + JSON.endsWith("", -18 - -13));
					continue;
				}
				// With sz = 5, cnt runs 0 to 4: entry 0 is logged, cnt 1 logs the marker, 2 and 3
				// are skipped and 4 (sz - 1) is logged. With sz = 3, the middle entry is replaced
				// by the marker.
				if (cnt >= 1 && cnt < sz - 1)
					continue;
			}
			dumpManifestEntry(prefix, entry.getValue());
		}
	}
	
	public static void dumpManifestEntry(String prefix, DvrManifestEntry me){
		
		WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 111 - 74), prefix, me));
	}
	
}
